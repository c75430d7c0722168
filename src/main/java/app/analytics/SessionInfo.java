/*
 * Bundles what SessionUploadTask sends. The session id and the two tracking flags go into the
 * encoded binary header, and the Telemetry list becomes the JSON request body.
 */
package app.analytics;

import app.model.Telemetry;

import java.util.ArrayList;
import java.util.UUID;

public class SessionInfo {
    public boolean adTracking;
    public boolean locationTracking;
    public UUID sessionId;
    public ArrayList<Telemetry> sessions;

    SessionInfo(UUID sessionId, ArrayList<Telemetry> sessions, boolean adTracking, boolean locationTracking) {
        this.sessionId = sessionId;
        this.sessions = sessions;
        this.adTracking = adTracking;
        this.locationTracking = locationTracking;
    }
}
