/*
 * Checked exception that carries a list of response errors instead of a message. The constructor
 * stores the given list as it is, and the setter can replace it later.
 */
package com.ebay.kijiji.network.error;

import java.util.List;

public class EBayResponseException extends Exception {

    private List<EBayAPIResponseError> responseErrorList;

    public EBayResponseException(List<EBayAPIResponseError> errorList) {
        super();
        this.responseErrorList = errorList;
    }


    public List<EBayAPIResponseError> getResponseErrorList() {
        return responseErrorList;
    }


    public void setResponseErrorList(List<EBayAPIResponseError> responseErrorList) {
        this.responseErrorList = responseErrorList;
    }


}
