/*
 * Wraps a list of IDName pairs under the data field.
 */
package cn.telvotro.android.loan.entity;

import java.util.List;

public class IDNameListEntity extends BaseEntity {

    public List<IDName> data;

}
