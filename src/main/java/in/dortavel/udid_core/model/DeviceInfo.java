/*
 * Holds one device's hardware, software, identity and location details as a plain data object,
 * with a getter and a setter for every field. The fields are also public, so a direct write and a
 * setter call change the same value. Nothing here validates, converts or derives one field from
 * another.
 */
package in.dortavel.udid_core.model;

import java.util.List;

public class DeviceInfo {
    /**
     * Every text field starts null except plid, serid, lattitude and longitude, which keep the
     * defaults shown until they are replaced. Coordinates are stored as text, so "0.0" is a
     * string, not a number.
     */
    public String imei, manufacturer, brandName, productName, buildId, userAgent, ipAddress,
            processor, chipset, plid = "20", serid = "2", plateform, osName, rootedString,
            lattitude = "0.0", longitude = "0.0", os, emulatedString, processorCoreCpu, processorCoreSys, cores, androidId;
    /**
     * Both start at 0.0 until set.
     */
    public double storage, ram;
    /**
     * isRooted and emulated are ints kept apart from rootedString and emulatedString, so setting
     * one form leaves the other unchanged. force starts at 1 and the other ints start at 0.
     */
    public int screenHeight, screenWidth, batteryCapacity, isRooted, emulated, force = 1;
    /**
     * Both lists are null until set. The setters keep the caller's list reference, so later
     * changes to that list show through the getters.
     */
    public List<Long> backCamPixelList, frontCamPixelList;

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getBuildId() {
        return buildId;
    }

    public void setBuildId(String buildId) {
        this.buildId = buildId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getProcessor() {
        return processor;
    }

    public void setProcessor(String processor) {
        this.processor = processor;
    }

    public String getChipset() {
        return chipset;
    }

    public void setChipset(String chipset) {
        this.chipset = chipset;
    }

    /**
     * Returns "20" unless setPlid or a direct write replaced it.
     */
    public String getPlid() {
        return plid;
    }

    public void setPlid(String plid) {
        this.plid = plid;
    }

    /**
     * Returns "2" unless setSerid or a direct write replaced it.
     */
    public String getSerid() {
        return serid;
    }

    public void setSerid(String serid) {
        this.serid = serid;
    }

    public String getPlateform() {
        return plateform;
    }

    public void setPlateform(String plateform) {
        this.plateform = plateform;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getRootedString() {
        return rootedString;
    }

    public void setRootedString(String rootedString) {
        this.rootedString = rootedString;
    }

    /**
     * Returns "0.0" until a latitude is set.
     */
    public String getLattitude() {
        return lattitude;
    }

    public void setLattitude(String lattitude) {
        this.lattitude = lattitude;
    }

    /**
     * Returns "0.0" until a longitude is set.
     */
    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getEmulatedString() {
        return emulatedString;
    }

    public void setEmulatedString(String emulatedString) {
        this.emulatedString = emulatedString;
    }

    public double getStorage() {
        return storage;
    }

    public void setStorage(double storage) {
        this.storage = storage;
    }

    public double getRam() {
        return ram;
    }

    public void setRam(double ram) {
        this.ram = ram;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public List<Long> getBackCamPixelList() {
        return backCamPixelList;
    }

    /**
     * Stores the reference as given, without copying.
     */
    public void setBackCamPixelList(List<Long> backCamPixelList) {
        this.backCamPixelList = backCamPixelList;
    }

    public List<Long> getFrontCamPixelList() {
        return frontCamPixelList;
    }

    public void setFrontCamPixelList(List<Long> frontCamPixelList) {
        this.frontCamPixelList = frontCamPixelList;
    }

    /**
     * Independent of rootedString; changing one does not update the other.
     */
    public int getIsRooted() {
        return isRooted;
    }

    public void setIsRooted(int isRooted) {
        this.isRooted = isRooted;
    }

    /**
     * Independent of emulatedString; changing one does not update the other.
     */
    public int getEmulated() {
        return emulated;
    }

    public void setEmulated(int emulated) {
        this.emulated = emulated;
    }

    /**
     * Returns 1 unless setForce or a direct write replaced it.
     */
    public int getForce() {
        return force;
    }

    public void setForce(int force) {
        this.force = force;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    /**
     * Reads the screenWidth field even though the accessor names are spelled differently; callers
     * must use getScrenWidth and setScrenWidth.
     */
    public int getScrenWidth() {
        return screenWidth;
    }

    public void setScrenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public int getBatteryCapacity() {
        return batteryCapacity;
    }

    public void setBatteryCapacity(int batteryCapacity) {
        this.batteryCapacity = batteryCapacity;
    }

    public String getProcessorCoreCpu() {
        return processorCoreCpu;
    }

    public void setProcessorCoreCpu(String processorCoreCpu) {
        this.processorCoreCpu = processorCoreCpu;
    }

    public String getProcessorCoreSys() {
        return processorCoreSys;
    }

    public void setProcessorCoreSys(String processorCoreSys) {
        this.processorCoreSys = processorCoreSys;
    }

    public String getCores() {
        return cores;
    }

    public void setCores(String cores) {
        this.cores = cores;
    }

    public String getAndroidId() {
        return androidId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }
}
