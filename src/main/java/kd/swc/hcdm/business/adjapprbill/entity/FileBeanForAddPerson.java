/*
 * Immutable holder for the file id, file number, person name and employee number that are used
 * when adding persons.
 */
package kd.swc.hcdm.business.adjapprbill.entity;

/**
 * 添加人员时处理的档案
 */
public class FileBeanForAddPerson {

    private final long id;
    private final String number;
    private final String personName;
    private final String empNumber;

    public FileBeanForAddPerson(long id, String number, String personName, String empNumber) {
        this.id = id;
        this.number = number;
        this.personName = personName;
        this.empNumber = empNumber;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getPersonName() {
        return personName;
    }

    public String getEmpNumber() {
        return empNumber;
    }

    /**
     * Returns the same field as getEmpNumber, so the two getters can never differ.
     */
    public String getEmployeeNumber() {
        return empNumber;
    }
}
