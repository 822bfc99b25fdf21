package com.wellavia.wnl.net

/**
 * Every field is nullable, so a partial location result can still be represented.
 */
data class BaiduLocationInfo(
    val lat: Double?,//纬度
    val lng: Double?,//经度
    val addrStr: String?,    //addrStr细节地址
    val country: String?,//countryCode，country国家码
    val province: String?,//province省份
    val city: String?,//city城市
    val district: String?,//district区县
    val street: String?,//street街道
    val adcode: String?,//adcode区县码
    val town: String?//town乡镇
)
