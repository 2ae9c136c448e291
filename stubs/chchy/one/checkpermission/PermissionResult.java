// Stand-in for chchy.one.checkpermission.PermissionResult, the callback of a runtime-permission
// helper that no registry here serves. 0 means granted.
package chchy.one.checkpermission;

public interface PermissionResult {
    void permissionResult(int code);
}
