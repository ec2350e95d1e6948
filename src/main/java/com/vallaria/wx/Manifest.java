/*
 * Holds the app's single custom permission name as a constant.
 */
package com.vallaria.wx;

public final class Manifest {
  public static final class permission {
    public static final String app = "getui.permission.GetuiService.cn.ku52.app";
  }
}
