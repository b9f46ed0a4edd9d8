package com.seldanix.service_client;

/**
 * What the bridge holds of the main service.
 */
public class MainServiceBridge {
    /**
     * Package-private: only classes in service_client read it.
     */
    final ICastLinkerServiceProxy mService;

    public MainServiceBridge(ICastLinkerServiceProxy service) {
        mService = service;
    }
}
