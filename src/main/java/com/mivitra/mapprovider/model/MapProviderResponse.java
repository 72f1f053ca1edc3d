/*
 * Base type for reply models, carrying the status text that QUpCallBack compares with "OK".
 */
package com.mivitra.mapprovider.model;

public class MapProviderResponse {

    String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
