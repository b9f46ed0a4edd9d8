package com.seldanix.service_client;

interface ICastLinkerServiceProxy {
    IBinder getICastLinkerService();
    String getDynamicLibraryFileInfo();
    boolean isDynamicLibraryLoaded();
    void loadLibrary();
    String openRemoteFile(String path);
    void transFileData(String token, in byte[] data, int offset, int len);
    int readFileData(String token, out byte[] data, int offset, int len);
    void closeRemoteFile(String token);
    boolean swapDexFile(String md5);
    void killService();
}
