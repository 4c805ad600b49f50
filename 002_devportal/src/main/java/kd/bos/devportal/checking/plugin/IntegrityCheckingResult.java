/*
 * Gathers the integrity errors found for one application, grouped by area: app metadata, form
 * rebuild, units, menus and scripts, plus a single ownership error. Each list starts empty, so
 * callers can iterate without null checks unless a setter passes null. Entries can be appended
 * through a getter or a whole list swapped through its setter.
 */
package kd.bos.devportal.checking.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个应用的完整性检查结果：各类错误
 */
public class IntegrityCheckingResult {
    /**
     * Final and set only in the constructor, which ties the result to one application. The name is
     * filled in later through its setter.
     */
    private final String appId;
    private String appName;
    /**
     * The getters return these live lists, so adding to a returned list changes this result
     * directly.
     */
    private List<IntegrityError> appmetaError = new ArrayList<>();
    private List<IntegrityError> formRebuildError = new ArrayList<>();
    private List<IntegrityError> unitError = new ArrayList<>();
    private List<IntegrityError> menuError = new ArrayList<>();
    private List<IntegrityError> scriptError = new ArrayList<>();
    private IntegrityError isvError;

    public IntegrityCheckingResult(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public List<IntegrityError> getAppmetaError() {
        return appmetaError;
    }

    public void setAppmetaError(List<IntegrityError> appmetaError) {
        this.appmetaError = appmetaError;
    }

    public List<IntegrityError> getFormRebuildError() {
        return formRebuildError;
    }

    public void setFormRebuildError(List<IntegrityError> formRebuildError) {
        this.formRebuildError = formRebuildError;
    }

    public List<IntegrityError> getUnitError() {
        return unitError;
    }

    public void setUnitError(List<IntegrityError> unitError) {
        this.unitError = unitError;
    }

    public List<IntegrityError> getMenuError() {
        return menuError;
    }

    public void setMenuError(List<IntegrityError> menuError) {
        this.menuError = menuError;
    }

    public List<IntegrityError> getScriptError() {
        return scriptError;
    }

    public void setScriptError(List<IntegrityError> scriptError) {
        this.scriptError = scriptError;
    }

    /** 应用不属于当前开发商时的错误，属于时为null */
    public IntegrityError getISVError() {
        return isvError;
    }

    public void setISVError(IntegrityError isvError) {
        this.isvError = isvError;
    }
}
