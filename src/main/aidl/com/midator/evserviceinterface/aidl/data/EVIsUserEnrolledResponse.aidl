package com.midator.evserviceinterface.aidl.data;

parcelable EVIsUserEnrolledResponse;
