/*
 * Plain holder passed as the single parameter of PhotoUploadTask; both public fields can be
 * changed after construction.
 */
package com.veltania.hungrynow.network;

import java.util.UUID;

/**
 * clientId fills the last 16 header bytes, and payload is posted unchanged as the body.
 */
public class PhotoUpload {
    public UUID clientId;
    public byte[] payload;

    public PhotoUpload(UUID clientId, byte[] payload) {
        this.clientId = clientId;
        this.payload = payload;
    }
}
