/*
 * Common response envelope inherited by every entity: an int status and a message string, with
 * getters and setters.
 */
package cn.telvotro.android.loan.entity;

import java.io.Serializable;

/**
 * Base of every response entity: the status code and message of the reply. A status above 0 is a
 * success. The no-argument form is the one gson uses for the subclasses.
 */
public class BaseEntity implements Serializable {

    /**
     * Stays 0 when the reply has no status, which counts as a failure because only values above 0
     * are a success.
     */
    private int status;
    private String msg;

    public BaseEntity() {
    }

    public BaseEntity(int status, String msg) {
        this.status = status;
        this.msg = msg;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
