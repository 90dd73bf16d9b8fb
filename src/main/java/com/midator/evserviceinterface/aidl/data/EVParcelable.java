package com.midator.evserviceinterface.aidl.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

/**
 * Base of every request and response that crosses the service interface. Each carries an error
 * message, set when the call failed; subclasses add their own fields to the Parcel after it.
 */
public abstract class EVParcelable implements Parcelable {

    /**
     * Always written first, ahead of every subclass field, and read first in createFromParcel.
     */
    private String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Writes the subclass's fields, in the order that readFields reads them.
     */
    protected void writeFields(Parcel out) {
    }

    protected void readFields(Parcel in) {
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    /**
     * Final, so that no subclass can move or drop the error message ahead of its own fields.
     */
    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeString(errorMessage);
        writeFields(out);
    }

    /**
     * The CREATOR of a subclass, which needs a constructor without arguments.
     */
    static <T extends EVParcelable> Creator<T> creator(final Class<T> type) {
        // One shared factory replaces a hand-written CREATOR in each subclass. Every subclass
        // needs a no-arg constructor.
        return new Creator<T>() {
            @Override
            public T createFromParcel(Parcel in) {
                try {
                    Constructor<T> constructor = type.getDeclaredConstructor();
                    // Lets package-private no-arg constructors be used.
                    constructor.setAccessible(true);
                    T value = constructor.newInstance();
                    // Reads in writeToParcel's order: the error message first, then the subclass
                    // fields.
                    value.setErrorMessage(in.readString());
                    value.readFields(in);
                    return value;
                } catch (ReflectiveOperationException ex) {
                    // A subclass without a no-arg constructor only fails at this point, when a
                    // Parcel is read.
                    throw new IllegalStateException("Cannot create " + type.getName(), ex);
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            public T[] newArray(int size) {
                // Creates an array of the real subclass type, so the cast to T[] holds at runtime.
                return (T[]) Array.newInstance(type, size);
            }
        };
    }
}
