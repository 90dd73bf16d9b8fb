/*
 * Carries the capture window's position and size inside the client's window across a Parcel as
 * four ints. The public constructor sets x, y, width and height once, and afterwards they are only
 * read.
 */
package com.midator.evserviceinterface.aidl.data;

import android.os.Parcel;

/**
 * Where the capture window goes in the client's window.
 */
public class EVSetupWindowRequest extends EVParcelable {
    public static final Creator<EVSetupWindowRequest> CREATOR = creator(EVSetupWindowRequest.class);

    private int x;
    private int y;
    private int width;
    private int height;

    EVSetupWindowRequest() {
    }

    public EVSetupWindowRequest(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    protected void writeFields(Parcel out) {
        out.writeInt(x);
        out.writeInt(y);
        out.writeInt(width);
        out.writeInt(height);
    }

    @Override
    protected void readFields(Parcel in) {
        // Reads x, y, width and height in the order writeFields wrote them. A Parcel stores no
        // field names, so reordering one method without the other would swap the values.
        x = in.readInt();
        y = in.readInt();
        width = in.readInt();
        height = in.readInt();
    }
}
