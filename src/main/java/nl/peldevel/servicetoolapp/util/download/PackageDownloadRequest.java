/*
 * Holds one package download: device id, df and du, the target location, a DownloadManager.Request
 * and the id assigned to it. Identity is based on the device id, df and du alone, so two requests
 * for the same triple are equal however their location, request or id differ.
 */
package nl.peldevel.servicetoolapp.util.download;

import android.app.DownloadManager;

public class PackageDownloadRequest {
    private final String m_deviceId;
    private final String m_dF;
    private final String m_dU;
    private final String m_location;
    private final DownloadManager.Request m_request;
    /**
     * Stays 0 until setId is called, typically with the id returned when the request is enqueued.
     */
    private long m_downloadId;

    public PackageDownloadRequest(String deviceId, String df, String du, String location, DownloadManager.Request request) {
        m_deviceId = deviceId;
        m_dF = df;
        m_dU = du;
        m_location = location;
        m_request = request;
    }

    public String getDeviceId() {
        return m_deviceId;
    }

    public String getDf() {
        return m_dF;
    }

    public String getDu() {
        return m_dU;
    }

    public String getLocation() {
        return m_location;
    }

    public DownloadManager.Request getRequest() {
        return m_request;
    }

    public long getId() {
        return m_downloadId;
    }

    public void setId(long id) {
        m_downloadId = id;
    }

    /**
     * m_location, m_request and m_downloadId are ignored. All three compared fields must be
     * non-null, since equals is called on them.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof PackageDownloadRequest)) {
            return false;
        }
        PackageDownloadRequest packageDownloadRequest = (PackageDownloadRequest)object;
        return packageDownloadRequest.m_deviceId.equals(m_deviceId) && packageDownloadRequest.m_dF.equals(m_dF) &&
                packageDownloadRequest.m_dU.equals(m_dU);
    }

    @Override
    public int hashCode() {
        // The product of the three field hashes depends only on the fields compared in equals, so
        // equal requests get equal hash codes; the order of the factors does not change the
        // result.
        return m_deviceId.hashCode() * m_dF.hashCode() * m_dU.hashCode();
    }
}
