/*
 * Holds one floor's descriptive values as a mutable bean with one getter and one setter per field.
 * Nothing is validated, derived or copied, so each getter returns exactly what the last matching
 * setter stored.
 */
package com.midaza.gl.data.model;

public class FloorDataModel {

//    floorId	楼层ID
//    floorAddress	楼层的地址
//    name	名称
//    nameEn	英文名称
//    seq	楼层顺序
//    buildingId	所属building
//    altitude

    private double altitude;
    private String buildingId;
    private String floorAddress;
    private String floorId;
    /**
     * mapId is not in the field list above. Like the other strings, it stays null until its setter
     * is called.
     */
    private String mapId;
    private String name;
    private String nameEn;
    /**
     * Primitive fields start at their Java defaults: altitude and seq at 0, and defaultFloor at
     * false.
     */
    private int seq;
    /**
     * Only a flag stored on this object; nothing here compares it with other floors or makes it
     * unique among them.
     */
    private boolean defaultFloor;

    public double getAltitude() {
        return altitude;
    }

    public String getBuildingId() {
        return buildingId;
    }

    public String getFloorAddress() {
        return floorAddress;
    }

    public String getFloorId() {
        return floorId;
    }

    public String getMapId() {
        return mapId;
    }

    public String getName() {
        return name;
    }

    public String getNameEn() {
        return nameEn;
    }

    public int getSeq() {
        return seq;
    }

    public boolean isDefaultFloor() {
        return defaultFloor;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setBuildingId(String buildingId) {
        this.buildingId = buildingId;
    }

    public void setDefaultFloor(boolean defaultFloor) {
        this.defaultFloor = defaultFloor;
    }

    public void setFloorAddress(String floorAddress) {
        this.floorAddress = floorAddress;
    }

    public void setFloorId(String floorId) {
        this.floorId = floorId;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
