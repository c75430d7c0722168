package app.analytics;

import app.model.Telemetry;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Everything one SessionUploadTask run needs. Setting either tracking flag adds the optional block
 * to the upload header.
 */
public class SessionInfo {
    public boolean adTracking;
    public boolean locationTracking;
    public UUID sessionId;
    public ArrayList<Telemetry> sessions;

    SessionInfo(UUID _sessionId, ArrayList<Telemetry> _sessions, boolean _adTracking, boolean _locationTracking) {
        this.sessionId = _sessionId;
        this.sessions = _sessions;
        this.adTracking = _adTracking;
        this.locationTracking = _locationTracking;
    }
}
