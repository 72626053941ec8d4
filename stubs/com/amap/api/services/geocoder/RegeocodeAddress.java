// Stand-in for AMap's search SDK (com.amap.api:search): the address that GeocodeSearch answers.
// Only the formatted address is known; with no place-name data here, the province, city, district
// and township are null.
package com.amap.api.services.geocoder;

public class RegeocodeAddress {
    private final String mFormatAddress;

    RegeocodeAddress(String formatAddress) {
        mFormatAddress = formatAddress;
    }

    public String getFormatAddress() {
        return mFormatAddress;
    }

    public String getProvince() {
        return null;
    }

    public String getCity() {
        return null;
    }

    public String getDistrict() {
        return null;
    }

    public String getTownship() {
        return null;
    }
}
