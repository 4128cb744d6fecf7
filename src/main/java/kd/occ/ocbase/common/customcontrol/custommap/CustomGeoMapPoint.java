/*
 * Mutable, serializable bean describing a point picked on the map: its address text, title,
 * decimal coordinates, city and province. Every field starts null and every setter accepts null,
 * so readers must allow for missing parts.
 */
package kd.occ.ocbase.common.customcontrol.custommap;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 地图选点结果
 */
public class CustomGeoMapPoint implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable as long as it is left
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    private String address;
    private String title;
    /**
     * BigDecimal keeps coordinates as exact decimal values instead of binary floating point.
     */
    private BigDecimal latitude;
    private BigDecimal longitude;
    private String city;
    private String province;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BigDecimal getLatitude() {
        return latitude;
    }

    public void setLatitude(BigDecimal latitude) {
        this.latitude = latitude;
    }

    public BigDecimal getLongitude() {
        return longitude;
    }

    public void setLongitude(BigDecimal longitude) {
        this.longitude = longitude;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }
}
