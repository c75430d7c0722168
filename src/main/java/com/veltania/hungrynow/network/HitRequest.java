package com.veltania.hungrynow.network;

import java.util.UUID;

/**
 * clientId fills the last 16 header bytes, and payload is posted unchanged as the body.
 */
public class HitRequest {
    public UUID clientId;
    public byte[] payload;

    public HitRequest(UUID clientId, byte[] payload) {
        this.clientId = clientId;
        this.payload = payload;
    }
}
