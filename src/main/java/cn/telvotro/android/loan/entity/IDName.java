/*
 * Serializable id and name pair, both defaulting to empty strings, used for banks and lists.
 */
package cn.telvotro.android.loan.entity;

import java.io.Serializable;

public class IDName implements Serializable {

    public String _id = "", name = "";

}
