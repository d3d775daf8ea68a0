/*
 * Holds eight device values, fixed when the object is built, which AndroidClientInfoEncoder reads
 * back through one package-private getter per field; nothing here checks them, so any may be null.
 */
package unnamed;

/**
 * The device and OS build that a log request comes from, as android.os.Build gives them.
 */
final class AndroidClientInfo {
    /**
     * Boxed so the SDK level can be left out as null, which a primitive int could not hold.
     */
    private final Integer sdkVersion;
    private final String model;
    private final String hardware;
    private final String device;
    private final String product;
    private final String osBuild;
    private final String manufacturer;
    private final String fingerprint;

    /**
     * The arguments are stored as given, in the same order as the fields, with no check.
     */
    AndroidClientInfo(Integer sdkVersion, String model, String hardware, String device,
            String product, String osBuild, String manufacturer, String fingerprint) {
        this.sdkVersion = sdkVersion;
        this.model = model;
        this.hardware = hardware;
        this.device = device;
        this.product = product;
        this.osBuild = osBuild;
        this.manufacturer = manufacturer;
        this.fingerprint = fingerprint;
    }

    Integer getSdkVersion() {
        return sdkVersion;
    }

    String getModel() {
        return model;
    }

    String getHardware() {
        return hardware;
    }

    String getDevice() {
        return device;
    }

    String getProduct() {
        return product;
    }

    String getOsBuild() {
        return osBuild;
    }

    String getManufacturer() {
        return manufacturer;
    }

    String getFingerprint() {
        return fingerprint;
    }
}
