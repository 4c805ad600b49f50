/*
 * Immutable pair of an SVN library's path relative to the repository root and its library name.
 */
package kd.bos.designer.dao;

/**
 * 子系统在SVN库中的地址（相对库根的路径）和库名。
 */
public class LibAddress {

    private final String libAddress;
    private final String libName;

    public LibAddress(String libAddress, String libName) {
        this.libAddress = libAddress;
        this.libName = libName;
    }

    public String getLibAddress() {
        return libAddress;
    }

    public String getLibName() {
        return libName;
    }
}
