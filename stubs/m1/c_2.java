// Stand-in for the transport uploader's guard type (the uploader is absent here); l1.h is the guard.
package m1;

public interface c_2 {
}
