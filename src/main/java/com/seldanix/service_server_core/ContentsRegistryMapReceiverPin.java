/*
 * Keeps a process-wide map from content id to its content package; a later put for the same id
 * replaces the earlier entry.
 */
package com.seldanix.service_server_core;

import com.seldanix.service_client.ContentsReigister;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of connected contents, by content id.
 */
public class ContentsRegistryMapReceiverPin {
    /**
     * ConcurrentHashMap rejects null keys and values, so a null id or content makes put, and a
     * null id makes get, throw NullPointerException.
     */
    private static Map<String, ContentsReigister.contentPackage> sContents = new ConcurrentHashMap<String, ContentsReigister.contentPackage>();

    public static void putContentInfo(String content_id, ContentsReigister.contentPackage content) {
        sContents.put(content_id, content);
    }

    public static ContentsReigister.contentPackage getContentInfo(String content_id) {
        return sContents.get(content_id);
    }
}
