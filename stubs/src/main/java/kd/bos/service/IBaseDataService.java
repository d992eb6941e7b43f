/*
 * Stand-in of the platform's base-data service: which records of a base-data entity an
 * organisation may use. Here base data belongs to the organisation that created it ("createorg").
 */
package kd.bos.service;

import kd.bos.orm.query.QFilter;

public interface IBaseDataService {

    QFilter getBaseDataFilter(String entityNumber, Long orgId);
}
