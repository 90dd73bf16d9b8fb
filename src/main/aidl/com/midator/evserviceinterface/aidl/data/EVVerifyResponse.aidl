package com.midator.evserviceinterface.aidl.data;

parcelable EVVerifyResponse;
