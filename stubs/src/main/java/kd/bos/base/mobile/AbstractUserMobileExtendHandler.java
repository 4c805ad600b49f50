// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.base.mobile;

/** An extension of the mobile user list: the department's name and order too. */
public abstract class AbstractUserMobileExtendHandler extends AbstractBaseDataMobileExtendHandler {
    public String getDptNameProperty() { return null; }
    public String getDptOrderBy() { return null; }
}
