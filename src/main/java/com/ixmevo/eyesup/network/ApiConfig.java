/*
 * Holds the API endpoint strings, all derived from build-time constants.
 */
package com.ixmevo.eyesup.network;

import com.ixmevo.eyesup.EyesUpBuild;

public class ApiConfig {


  public static String baseUrl = EyesUpBuild.BASE_URL ;
  public final static String appId = EyesUpBuild.APP_ID;


  /**
   * Built from the build constant rather than from baseUrl, so reassigning baseUrl at runtime
   * leaves apiUrl and rootUrl unchanged.
   */
  public static String apiUrl = EyesUpBuild.BASE_URL + "api/v1/";
  public static String rootUrl = EyesUpBuild.BASE_URL;

  public final static String s3BaseUrl = EyesUpBuild.S3_BASE_URL;

}
