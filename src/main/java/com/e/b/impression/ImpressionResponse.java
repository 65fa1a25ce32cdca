package com.e.b.impression;

/**
 * status stays null until it is set; the getter only returns the field.
 */
public class ImpressionResponse {

    @com.google.b.a.c_2(a = "status")
    public String status;

    public String getStatus() {
        return status;
    }

}
