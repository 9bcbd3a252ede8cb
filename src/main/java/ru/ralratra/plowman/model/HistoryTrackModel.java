/*
 * Holds one saved track's id, date, distance, area and width, exposing them through read-only
 * getters.
 */
package ru.ralratra.plowman.model;

public class HistoryTrackModel {

    private int mId;
    private long mDate;
    private double mDistance;
    private double mArea;
    private double mWidth;

    public HistoryTrackModel(int id, long date, double distance, double area, double width) {
        mId = id;
        mDate = date;
        mDistance = distance;
        mArea = area;
        mWidth = width;
    }

    public String getDate() {
        // %tF treats the long as epoch milliseconds and formats it in the default time zone as
        // year-month-day, for example 2000-01-31.
        return String.format("%tF", mDate);
    }

    public double getDistance() {
        return mDistance;
    }

    public double getArea() {
        return mArea;
    }

    public double getWidth() {
        return mWidth;
    }

    public int getId() {
        return mId;
    }
}
