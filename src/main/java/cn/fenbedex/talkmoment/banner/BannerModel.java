/*
 * Banner data: an image url plus a target that WaBannerItem casts to WaActivityModel.
 */
package cn.fenbedex.talkmoment.banner;

public class BannerModel {
     public String url;
     public Object target;
}
