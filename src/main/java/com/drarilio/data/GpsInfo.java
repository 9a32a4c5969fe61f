/*
 * Plain holder for one GPS reading, filled through unchecked setters and read back through
 * getters.
 */
package com.drarilio.data;

public class GpsInfo {

    /**
     * AdasGpsTest expects 1 for a fix with at least four satellites used, and 0 otherwise.
     */
    private int flag;
    private float speed;
    /**
     * In seconds: AdasGpsTest reads 1700000000 from a fix at 1700000000000 ms.
     */
    private long time;
    private float lat;
    private float lon;
    private float heading;

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public float getLat() {
        return lat;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    public float getLon() {
        return lon;
    }

    public void setLon(float lon) {
        this.lon = lon;
    }

    public float getHeading() {
        return heading;
    }

    public void setHeading(float heading) {
        this.heading = heading;
    }
}
