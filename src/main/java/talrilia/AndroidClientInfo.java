/*
 * Holds twelve nullable device and app descriptors as immutable public fields, with value-based
 * equals, hashCode and toString. equals compares every field in declaration order and treats two
 * nulls as equal. hashCode folds the same fields in the same order using XOR and the multiplier
 * 1000003, so objects that compare equal also hash equally. Beyond these three methods the class
 * carries no behaviour.
 */
package talrilia;

public final class AndroidClientInfo extends ClientInfoBase {
    /**
     * Boxed Integer rather than int, so an unknown SDK version can be stored as null.
     */
    public final Integer sdkVersion;
    public final String model;
    public final String hardware;
    public final String device;
    public final String product;
    public final String osBuild;
    public final String manufacturer;
    public final String fingerprint;
    public final String locale;
    public final String country;
    public final String mccMnc;
    public final String applicationBuild;

    /**
     * Stores each argument unchanged with no checks; any of them may be null.
     */
    public AndroidClientInfo(Integer sdkVersion, String model, String hardware, String device, String product, String osBuild, String manufacturer, String fingerprint, String locale, String country, String mccMnc, String applicationBuild) {
        this.sdkVersion = sdkVersion;
        this.model = model;
        this.hardware = hardware;
        this.device = device;
        this.product = product;
        this.osBuild = osBuild;
        this.manufacturer = manufacturer;
        this.fingerprint = fingerprint;
        this.locale = locale;
        this.country = country;
        this.mccMnc = mccMnc;
        this.applicationBuild = applicationBuild;
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof ClientInfoBase) {
            ClientInfoBase other = (ClientInfoBase) obj;
            Integer sdkVersion = this.sdkVersion;
            // Each nested test compares one field null-safely: two nulls match, otherwise equals
            // decides. The first mismatch skips every deeper test and reaches the final return
            // false.
            if (sdkVersion != null ? sdkVersion.equals(((AndroidClientInfo) other).sdkVersion) : ((AndroidClientInfo) other).sdkVersion == null) {
                String model = this.model;
                if (model != null ? model.equals(((AndroidClientInfo) other).model) : ((AndroidClientInfo) other).model == null) {
                    String hardware = this.hardware;
                    if (hardware != null ? hardware.equals(((AndroidClientInfo) other).hardware) : ((AndroidClientInfo) other).hardware == null) {
                        String device = this.device;
                        if (device != null ? device.equals(((AndroidClientInfo) other).device) : ((AndroidClientInfo) other).device == null) {
                            String product = this.product;
                            if (product != null ? product.equals(((AndroidClientInfo) other).product) : ((AndroidClientInfo) other).product == null) {
                                String osBuild = this.osBuild;
                                if (osBuild != null ? osBuild.equals(((AndroidClientInfo) other).osBuild) : ((AndroidClientInfo) other).osBuild == null) {
                                    String manufacturer = this.manufacturer;
                                    if (manufacturer != null ? manufacturer.equals(((AndroidClientInfo) other).manufacturer) : ((AndroidClientInfo) other).manufacturer == null) {
                                        String fingerprint = this.fingerprint;
                                        if (fingerprint != null ? fingerprint.equals(((AndroidClientInfo) other).fingerprint) : ((AndroidClientInfo) other).fingerprint == null) {
                                            String locale = this.locale;
                                            if (locale != null ? locale.equals(((AndroidClientInfo) other).locale) : ((AndroidClientInfo) other).locale == null) {
                                                String country = this.country;
                                                if (country != null ? country.equals(((AndroidClientInfo) other).country) : ((AndroidClientInfo) other).country == null) {
                                                    String mccMnc = this.mccMnc;
                                                    if (mccMnc != null ? mccMnc.equals(((AndroidClientInfo) other).mccMnc) : ((AndroidClientInfo) other).mccMnc == null) {
                                                        String applicationBuild = this.applicationBuild;
                                                        // Only the last field's match returns true; every
                                                        // other path, including a mismatch here, ends at
                                                        // return false.
                                                        if (applicationBuild == null) {
                                                            if (((AndroidClientInfo) other).applicationBuild == null) {
                                                                return true;
                                                            }
                                                        } else if (applicationBuild.equals(((AndroidClientInfo) other).applicationBuild)) {
                                                            return true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public final int hashCode() {
        Integer sdkVersion = this.sdkVersion;
        // Stays 0 when applicationBuild is null, so a null last field adds nothing to the final
        // XOR.
        int lastHash = 0;
        // The seed XORs the sdkVersion hash with 1000003 before multiplying; int overflow wraps
        // silently. Example: with sdkVersion null, hash1 is 1000003 * 1000003 = 1000006000009,
        // which wraps to -721379959.
        int hash1 = 1000003 * ((sdkVersion == null ? 0 : sdkVersion.hashCode()) ^ 1000003);
        String model = this.model;
        // Each step XORs the running hash with the next field's hash (0 for null) and multiplies
        // by 1000003, so swapping two field values usually changes the result.
        int hash2 = 1000003 * (hash1 ^ (model == null ? 0 : model.hashCode()));
        String hardware = this.hardware;
        int hash3 = 1000003 * (hash2 ^ (hardware == null ? 0 : hardware.hashCode()));
        String device = this.device;
        int hash4 = 1000003 * (hash3 ^ (device == null ? 0 : device.hashCode()));
        String product = this.product;
        int hash5 = 1000003 * (hash4 ^ (product == null ? 0 : product.hashCode()));
        String osBuild = this.osBuild;
        int hash6 = 1000003 * (hash5 ^ (osBuild == null ? 0 : osBuild.hashCode()));
        String manufacturer = this.manufacturer;
        int hash7 = 1000003 * (hash6 ^ (manufacturer == null ? 0 : manufacturer.hashCode()));
        String fingerprint = this.fingerprint;
        int hash8 = 1000003 * (hash7 ^ (fingerprint == null ? 0 : fingerprint.hashCode()));
        String locale = this.locale;
        int hash9 = 1000003 * (hash8 ^ (locale == null ? 0 : locale.hashCode()));
        String country = this.country;
        int hash10 = 1000003 * (hash9 ^ (country == null ? 0 : country.hashCode()));
        String mccMnc = this.mccMnc;
        // The final field is XORed in after this multiplication, with no multiply of its own.
        int hash11 = (hash10 ^ (mccMnc == null ? 0 : mccMnc.hashCode())) * 1000003;
        String applicationBuild = this.applicationBuild;
        if (applicationBuild != null) {
            lastHash = applicationBuild.hashCode();
        }
        return hash11 ^ lastHash;
    }

    /**
     * Produces "AndroidClientInfo{sdkVersion=..., model=..., ...}" in field order. StringBuilder
     * prints a null field as the text "null".
     */
    public final String toString() {
        StringBuilder sb = new StringBuilder("AndroidClientInfo{sdkVersion=");
        sb.append(this.sdkVersion);
        sb.append(", model=");
        sb.append(this.model);
        sb.append(", hardware=");
        sb.append(this.hardware);
        sb.append(", device=");
        sb.append(this.device);
        sb.append(", product=");
        sb.append(this.product);
        sb.append(", osBuild=");
        sb.append(this.osBuild);
        sb.append(", manufacturer=");
        sb.append(this.manufacturer);
        sb.append(", fingerprint=");
        sb.append(this.fingerprint);
        sb.append(", locale=");
        sb.append(this.locale);
        sb.append(", country=");
        sb.append(this.country);
        sb.append(", mccMnc=");
        sb.append(this.mccMnc);
        sb.append(", applicationBuild=");
        sb.append(this.applicationBuild);
        sb.append("}");
        return sb.toString();
    }
}
