package com.ralvivex.user.rust.app.bridge

/**
 * 前端侧可直接读取的运行时信息数据结构。
 */
data class RuntimeInfo(
    val platform: String,
    val runtime: String,
    val appVersion: String?,
    val appBuild: String?,
    val bundleVersion: String?,      // 当前 bundle 版本
    val apiBaseUrl: String?,         // 当前后端基址
    val safeAreaTop: Double,         // 安全区 top
    val safeAreaBottom: Double,      // 安全区 bottom
    val supportsHotUpdate: Boolean,  // 是否支持热更新
    val canCheckUpdate: Boolean      // 是否可检查更新
)
