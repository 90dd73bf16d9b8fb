package com.midator.evserviceinterface.aidl.data;

parcelable EVSetSettingRequest;
