package com.jalravia.aidl;

interface AIDL_LoadDataWhileService {
    void stop();
    void setRefrashTime(int t);
    void start();
}
