/*
 * Holds the user-facing Chinese consent texts for precise location, RTK receiver, approximate
 * location and gallery-save requests. Each constant carries a title, an explanation, a refusal
 * message and a confirm label.
 */
package cn.elrozo.coach.ui.main

/**
 * Each constant must supply the three texts. confirmText defaults to the generic
 * agree-and-continue label, and confirmationKey defaults to null. The key is internal, so it is
 * not visible outside this module.
 */
enum class AppPermissionConsent(
    val title: String,
    val description: String,
    val deniedDescription: String,
    val confirmText: String = "同意并继续",
    internal val confirmationKey: String? = null,
) {
    PRECISE_LOCATION(
        title = "使用精确位置",
        description = "处理信息：精确位置（属于敏感个人信息）、速度、航向和卫星状态。\n\n" +
            "使用目的：显示 GPS 状态、采集线路和运行考试模拟。\n\n" +
            "处理方式：仅在您使用这些功能期间获取；线路仅在您主动完成并提交时上传。\n\n" +
            "拒绝后只影响定位相关功能。",
        deniedDescription = "未获得精确位置权限。您可以暂不授权；需要使用 GPS、线路采集或考试功能时，可再次授权或到系统设置开启。",
        confirmationKey = "precise_location_v1",
    ),
    /**
     * This is the only key here with a v2 suffix. Its explanation covers device scanning and the
     * roughly ten-second GGA upload to a configured CORS service.
     */
    RTK_BLUETOOTH(
        title = "使用 RTK 设备与高精度位置",
        description = "使用目的：搜索并连接您选择的 RTK 接收机，在 RTK 状态、线路采集和路考中接收定位数据。\n\n" +
            "处理信息：附近设备扫描结果，以及设备输出的高精度位置（属于敏感个人信息）、速度、航向和卫星状态。\n\n" +
            "处理方式：扫描结果不用于推断您的位置；所选设备地址仅保存在本机，用于下次连接。线路仅在您主动完成并提交时上传。若启用 CORS 的“定期发送 GGA”，当前位置会约每 10 秒发送到您配置的 CORS 服务以获取差分数据。\n\n" +
            "Android 11 及以下版本需通过系统定位权限完成扫描。拒绝后只影响 RTK，GPS 仍可使用。",
        deniedDescription = "未获得 RTK 附近设备授权。您可以继续使用 GPS；需要搜索、连接 RTK 接收机或接收 RTK 高精度位置时，可再次授权或到系统设置开启。",
        confirmationKey = "rtk_bluetooth_v2",
    ),
    /**
     * The explanation describes a single coarse fix sent to the business server to load regional
     * enrollment leads.
     */
    APPROXIMATE_LOCATION(
        title = "使用大致位置",
        description = "处理信息：一次大致位置。\n\n" +
            "使用目的与方式：将大致经纬度发送到示例驾培业务服务器，以加载对应地区的招生线索。\n\n" +
            "拒绝后仅无法自动定位地区，不影响其他功能。",
        deniedDescription = "未获得大致位置权限。您仍可使用其他功能；需要自动定位招生线索地区时，可再次授权或到系统设置开启。",
        confirmationKey = "approximate_location_v1",
    ),
    /**
     * This is the only constant without a confirmationKey, which leaves the key null. It is also
     * the only one that overrides confirmText, using an agree-and-save label.
     */
    LOCAL_IMAGE_SAVE(
        title = "保存图片到系统相册",
        description = "保存内容：当前海报；专属海报可能包含您的昵称、手机号、驾校、地址和二维码。\n\n" +
            "保存位置：设备系统相册的 Pictures/Coach 目录，其他相册或应用可能看到该图片。\n\n" +
            "本操作不会读取您已有的照片，也不会因此上传图片。若您在首页选择“保存图文”，当前招生文案还会写入系统剪贴板。\n\n" +
            "拒绝后或选择暂不后均不会保存。",
        deniedDescription = "图片未保存，不影响查看、复制文案或其他功能。",
        confirmText = "同意并保存",
    );
}
