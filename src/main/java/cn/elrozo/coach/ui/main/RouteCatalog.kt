/*
 * Declares route metadata for the app's screens as RouteSpec values and finds one of them by
 * numeric id. There are three standalone routes with ids 1001 to 1003, a catalog list whose ids
 * run from 1 to 86, and routeById. Lookup checks the poster materials route first and then scans
 * the catalog in order. The two road-test v3 routes are not reachable through routeById, because
 * neither that function nor the catalog includes them. Callers must pass an id that exists, since
 * a missing id ends in an exception rather than a null.
 */
package cn.elrozo.coach.ui.main

/**
 * The three standalone routes use ids from 1001 upward, which keeps them clear of the catalog's
 * ids (1 to 86). This value is not an element of nativeRouteCatalog, so any code that walks only
 * that list will not find it. A new standalone route should take the next free id above 1003 so it
 * cannot clash with a catalog entry.
 */
val km3CollectionV3Route =
    RouteSpec(
        id = 1001,
        path = "native/roadTest/km3CollectionV3",
        title = "科三轨迹采集与定型 v3",
        stage = "K3-C",
        kind = RouteKind.Road,
        summary = "通用轨迹点位采集、道路模型、采后定型、补充采集和不可变快照导出。",
        items = listOf("来源锁定", "通用点位", "道路模型", "定型编辑", "补充采集", "冻结与 JSON 导出"),
    )

/**
 * This is the editor counterpart of km3CollectionV3Route and shares its milestone "K3-C" and
 * RouteKind.Road. Its path uses the "native/" prefix rather than "pages/", like the other
 * two standalone routes. It is not an element of nativeRouteCatalog either.
 */
val km3CollectionEditorV3Route =
    RouteSpec(
        id = 1002,
        path = "native/roadTest/km3CollectionEditorV3",
        title = "科三线路定型编辑 v3",
        stage = "K3-C",
        kind = RouteKind.Road,
        summary = "独立完成道路修正、候选确认、项目组合、冻结和 JSON 导出。",
        items = listOf("点位编辑", "道路修正", "候选确认", "项目组合", "冻结与 JSON 导出"),
    )

/**
 * This route has the same kind (RouteKind.Poster) and milestone text ("M3") as catalog entries 52,
 * 54 and 55. Its id 1003 and its absence from nativeRouteCatalog still set it apart from them.
 */
val posterMaterialsRoute =
    RouteSpec(
        id = 1003,
        path = "native/poster/materials",
        title = "招生海报素材",
        stage = "M3",
        kind = RouteKind.Poster,
        summary = "按日期查看服务器已发布的通用招生海报，并预览或保存原图。",
        items = listOf("日期列表", "海报列表", "原图预览", "保存原图"),
    )

/**
 * Each entry passes, positionally, the same seven values that the standalone routes name: id, path
 * string, title, stage text, kind, summary and item list. Ids rise strictly from top to bottom but
 * have gaps: 33, 35, 44 and 64 are absent, so routeById throws for them. Titles are not unique:
 * 考场设置 appears under ids 43 and 45, 隐私政策 under 59 and 60, and 线路采集 under 34 and 36, so the id is
 * the only key that picks a single entry. Stage text is free-form rather than a fixed set; "M1",
 * "不迁移" and "K3-G 本地实现" all occur. Most paths start with "pages/", but entry 86 starts with
 * "native/" like the standalone routes. Summary text can refer to another entry by its id: entry
 * 42 points to route 57. Renumbering an entry therefore leaves such text stale. Entries with
 * RouteKind.Skipped stay in the list and can be looked up like any other entry.
 */
val nativeRouteCatalog: List<RouteSpec> = listOf(
    RouteSpec(1, "pages/index/index", "首页", "M1", RouteKind.Dashboard, "四 Tab 首页，承载菜单、报名、学员、招生线索和通知入口。", listOf("轮播图", "功能菜单", "学员/报名摘要", "招生线索", "通知弹窗")),
    RouteSpec(2, "pages/message/index", "消息", "M1", RouteKind.List, "消息列表和已读状态。聊天室当前按产品决策暂不迁移。", listOf("消息列表", "空状态", "已读标记", "消息详情入口")),
    RouteSpec(3, "pages/index/teach", "教学", "M1", RouteKind.Dashboard, "科三教学入口。", listOf("科三轮播", "路考仪", "线路采集", "考场设置", "播报灯光")),
    RouteSpec(4, "pages/index/user", "中心", "M1", RouteKind.Dashboard, "用户中心、收益、积分和教练码。", listOf("用户资料", "教练码", "收益摘要", "积分摘要", "设置入口")),
    RouteSpec(5, "pages/index/bluetooth/bluetooth", "蓝牙测试", "诊断", RouteKind.Device, "旧页除 pages.json 外无入口；原生保留为 RTK 蓝牙诊断页，不进入正式菜单。", listOf("已配对设备", "连接状态", "数据接收", "真机验收")),
    RouteSpec(6, "pages/index/news", "旧消息入口", "不迁移", RouteKind.Skipped, "旧页只有静态占位数据且全仓库无入口，消息功能由 pages/message/index 和通知列表承接。", listOf("不可达旧占位页")),
    RouteSpec(7, "pages/index/integral", "每日打卡", "M1", RouteKind.Dashboard, "积分任务、打卡、分享和积分概览。", listOf("今日积分", "任务列表", "领取积分", "分享统计")),
    RouteSpec(8, "pages/index/adv", "文章详情", "M3", RouteKind.Detail, "活动/福利文章详情。", listOf("标题", "正文", "小程序跳转", "分享")),
    RouteSpec(9, "pages/index/bm", "报名列表", "M1", RouteKind.List, "报名学员列表。", listOf("报名列表", "分页", "拨号入口", "空状态")),
    RouteSpec(10, "pages/components/popup", "文章分享弹窗", "已合并", RouteKind.Skipped, "旧独立弹窗不再保留；文章、帮助和海报页直接调用 Android 系统分享。", listOf("合并到原生分享动作")),
    RouteSpec(11, "pages/webview/articleDetail", "资讯详情 WebView", "M3", RouteKind.Web, "资讯 WebView 容器。", listOf("标题栏", "WebView区域", "分享按钮", "加载失败")),
    RouteSpec(12, "pages/webview/coachHome", "教练主页 WebView", "M3", RouteKind.Web, "教练主页 H5 容器。", listOf("教练主页", "二维码", "分享")),
    RouteSpec(13, "pages/message/room", "聊天室", "暂不迁移", RouteKind.Skipped, "聊天室、WebSocket、进群/发消息按当前决策先不迁移。", listOf("WebSocket待后续", "心跳/重连待后续")),
    RouteSpec(14, "pages/index/student", "学员列表", "M1", RouteKind.List, "有效学员和失联学员列表。", listOf("有效学员", "失联学员", "搜索", "详情入口")),
    RouteSpec(15, "pages/user/invite", "邀请教练", "M3", RouteKind.Poster, "教练邀请二维码、短信和海报。", listOf("短信文案", "邀请二维码", "发送短信", "分享海报")),
    RouteSpec(16, "pages/user/invite2", "邀请学员", "M3", RouteKind.Poster, "学员邀请二维码和绑定入口。", listOf("学员二维码", "手机号绑定", "分享海报")),
    RouteSpec(17, "pages/user/cashOut", "提现", "M1", RouteKind.Form, "提现金额和说明。资金提交需真机/风控验收。", listOf("余额", "提现金额", "提现说明", "提交提现")),
    RouteSpec(18, "pages/user/cashOutHistory", "提现明细", "M1", RouteKind.List, "提现记录按日期分组。", listOf("日期分组", "金额", "状态", "流水号")),
    RouteSpec(19, "pages/user/about", "关于我们", "M3", RouteKind.Static, "关于应用和版本信息。", listOf("应用名称", "版本号", "客服信息")),
    RouteSpec(20, "pages/user/userInfo", "个人资料", "M1", RouteKind.Form, "用户资料、手机号、驾校和微信绑定。", listOf("昵称", "手机号", "驾校", "微信绑定", "保存")),
    RouteSpec(21, "pages/user/agreement", "用户服务协议", "M3", RouteKind.Static, "用户协议文本页。", listOf("协议正文", "返回")),
    RouteSpec(22, "pages/login/index", "登录", "M0", RouteKind.Form, "登录入口。手机号登录已真机验证，微信快捷登录代码链路已接入。", listOf("手机号登录", "密码登录", "协议勾选", "微信快捷登录")),
    RouteSpec(23, "pages/login/phone", "手机号登录", "M0", RouteKind.Form, "手机号验证码、密码和已绑定微信用户的快捷登录表单。", listOf("发送验证码", "验证码输入", "密码登录", "微信授权", "登录态恢复")),
    RouteSpec(24, "pages/video/index", "视频", "不迁移", RouteKind.Skipped, "视频入口隐藏，当前不实现。", listOf("隐藏模块")),
    RouteSpec(25, "pages/video/upload", "上传图片", "不迁移", RouteKind.Skipped, "视频模块隐藏，当前不实现。", listOf("隐藏模块")),
    RouteSpec(26, "pages/video/createLoding", "生成中", "不迁移", RouteKind.Skipped, "视频模块隐藏，当前不实现。", listOf("隐藏模块")),
    RouteSpec(27, "pages/video/info", "视频详情", "不迁移", RouteKind.Skipped, "视频模块隐藏，当前不实现。", listOf("隐藏模块")),
    RouteSpec(28, "pages/login/ks", "一键登录", "首版不实现", RouteKind.Skipped, "依赖 DCloud univerify，原生首版不迁移。", listOf("后续需运营商认证 SDK")),
    RouteSpec(29, "pages/video/preview", "视频预览", "不迁移", RouteKind.Skipped, "视频模块隐藏，当前不实现。", listOf("隐藏模块")),
    RouteSpec(30, "pages/article/info", "文章详情", "M3", RouteKind.Detail, "文章详情、推荐阅读和分享积分。", listOf("标题", "正文", "推荐更多", "分享")),
    RouteSpec(31, "pages/article/jokeList", "招生段子", "M3", RouteKind.List, "招生段子列表、二维码和海报入口。", listOf("段子列表", "复制文案", "生成海报", "分享")),
    RouteSpec(32, "pages/roadTest/examPage", "科三语音路考仪", "K3-G 本地实现", RouteKind.Road, "绑定学员和正式手机 GPS 线路后，按全局 routeSteps 使用系统中文离线 TTS 纯语音播报；不提供考试评判。", listOf("绑定学员", "正式线路", "离线TTS", "项目矩阵", "轨迹叠加")),
    RouteSpec(34, "pages/roadTest/km3Imitate", "线路采集", "M2", RouteKind.Road, "新增、续采和查看本人全新线路。", listOf("新增线路", "草稿", "已完成", "考试选线")),
    RouteSpec(36, "pages/roadTest/collect", "线路采集", "M2", RouteKind.Road, "连续轨迹采集、分段计程和项目打点。", listOf("GPS", "RTK FIX", "RTK FLOAT", "草稿恢复")),
    RouteSpec(37, "pages/roadTest/saveRoad", "保存线路", "不迁移", RouteKind.Skipped, "旧页除 pages.json 外无调用；当前旧版采集页已内联标题、考场和保存，原生同样在采集页完成。", listOf("不可达旧表单")),
    RouteSpec(38, "pages/roadTest/roadEditList", "线路详情", "M2", RouteKind.Road, "自绘轨迹预览和安全编辑。", listOf("基础信息", "项目编辑", "现场重采", "头尾裁剪")),
    RouteSpec(39, "pages/roadTest/rtkDevice", "定位设置", "M2", RouteKind.Device, "通过定位插件提供 GPS、RTK 和 CORS 配置与状态；真实连接需硬件验收。", listOf("GPS定位", "RTK定位", "CORS账号", "差分状态")),
    RouteSpec(40, "pages/roadTest/rtkStatus", "RTK状态", "M2", RouteKind.Device, "实时显示 WGS84、GPS 卫星及 RTK fix/精度/差分龄期；真实 RTK 数据需硬件验收。", listOf("fix状态", "卫星数", "差分龄期", "WGS84坐标")),
    RouteSpec(41, "pages/class/bookDetail", "约课", "M1", RouteKind.Form, "约课日程、邀请学员、提交和状态处理。", listOf("日期选择", "教练列表", "预约列表", "同意/拒绝")),
    RouteSpec(42, "pages/webview/downloadApp", "下载App", "已合并", RouteKind.Skipped, "旧页只有路由白名单记录、无产品入口；原生 APK 下载和安装统一由路由 57 承接。", listOf("合并到 APP 更新")),
    RouteSpec(43, "pages/roadTest/address", "考场设置", "M2", RouteKind.Form, "省市考场选择和保存。", listOf("省份", "城市", "考场", "科目", "保存")),
    RouteSpec(45, "pages/setUp/index", "考场设置", "M3", RouteKind.Settings, "设置首页。", listOf("起步语音", "评判", "语音设置", "灯光设置")),
    RouteSpec(46, "pages/setUp/startVoice", "起步前语音", "M3", RouteKind.Settings, "起步语音列表、试听、保存和删除。", listOf("语音列表", "试听", "保存", "删除")),
    RouteSpec(47, "pages/setUp/ping", "评判", "M3", RouteKind.Settings, "评判项目和规则设置。", listOf("项目列表", "规则列表", "保存规则", "删除规则")),
    RouteSpec(48, "pages/setUp/voice", "科三语音设置", "M3", RouteKind.Settings, "科三语音播报设置。", listOf("播报开关", "音量", "语速", "试听")),
    RouteSpec(49, "pages/setUp/tipsVoice", "提示音设置", "M3", RouteKind.Settings, "提示音设置和试听。", listOf("提示音列表", "试听", "保存")),
    RouteSpec(50, "pages/index/statistics", "访客统计", "M1", RouteKind.Dashboard, "访客统计列表和趋势。", listOf("今日/昨日/月访问", "周趋势", "访客列表")),
    RouteSpec(51, "pages/setUp/lighting", "灯光设置", "M3", RouteKind.Settings, "灯光题目、答案和保存删除。", listOf("答案字典", "题目列表", "试听", "保存", "删除")),
    RouteSpec(52, "pages/poster/index", "生成海报", "M3", RouteKind.Poster, "海报类型选择。", listOf("奖状", "证书", "权限检查", "模板入口")),
    RouteSpec(53, "pages/index/menuMore", "更多功能", "M1", RouteKind.List, "全部功能入口。", listOf("功能分组", "搜索", "跳转")),
    RouteSpec(54, "pages/poster/create", "创建海报", "M3", RouteKind.Poster, "海报编辑、学员选择和保存。", listOf("模板", "学员", "海报预览", "保存图片")),
    RouteSpec(55, "pages/poster/info", "海报详情", "M3", RouteKind.Poster, "海报详情和分享。", listOf("海报图片", "标题", "分享")),
    RouteSpec(56, "pages/webview/newCategory", "资讯专题", "M3", RouteKind.Web, "资讯专题 WebView。", listOf("WebView", "加载状态", "返回")),
    RouteSpec(57, "pages/components/app-update", "APP更新", "M4", RouteKind.Update, "版本更新弹窗。", listOf("版本号", "更新说明", "下载进度")),
    RouteSpec(58, "pages/video/auth", "视频授权", "不迁移", RouteKind.Skipped, "视频模块隐藏，当前不实现。", listOf("隐藏模块")),
    RouteSpec(59, "pages/user/privacy", "隐私政策", "M3", RouteKind.Static, "隐私政策文本页。", listOf("政策正文", "返回")),
    RouteSpec(60, "pages/user/policy", "隐私政策", "M3", RouteKind.Static, "隐私政策备用入口。", listOf("政策正文", "返回")),
    RouteSpec(61, "pages/user/sdk", "第三方SDK说明", "M3", RouteKind.Static, "第三方 SDK 说明。", listOf("SDK列表", "用途", "隐私说明")),
    RouteSpec(62, "pages/user/webview", "用户 WebView", "M3", RouteKind.Web, "用户相关 H5 容器。", listOf("标题栏", "WebView", "分享")),
    RouteSpec(63, "pages/webview/dong", "科三互动", "M3", RouteKind.Web, "科三互动 H5 容器和海报。", listOf("二维码", "WebView", "海报", "分享")),
    RouteSpec(65, "pages/index/shouyi", "收益", "M1", RouteKind.Dashboard, "收益列表和提现入口。", listOf("今日收益", "总收益", "订单列表", "提现入口")),
    RouteSpec(66, "pages/user/setUp", "用户设置", "M3", RouteKind.Settings, "用户设置页。", listOf("资料", "隐私", "注销", "退出登录")),
    RouteSpec(67, "pages/lighting/index", "灯光", "M3", RouteKind.Web, "科三灯光首页入口。", listOf("科三考场", "灯光练习", "分享")),
    RouteSpec(68, "pages/lighting/threedlighting", "3D灯光", "M3", RouteKind.Web, "3D 灯光 H5 容器。", listOf("hash参数", "WebView", "分享回调")),
    RouteSpec(69, "pages/user/ranking", "积分排行榜", "M1", RouteKind.List, "积分排行榜完整列表。", listOf("城市排行", "排行榜列表", "我的排名")),
    RouteSpec(70, "pages/lighting/randomLighting", "播报灯光", "M3", RouteKind.Settings, "播报灯光练习和语音播放；顶部支持城市/考场切换。", listOf("随机题目", "答案", "语音播放", "下一题")),
    RouteSpec(71, "pages/article/notice", "消息详情", "M1", RouteKind.Detail, "通知详情。", listOf("标题", "正文", "时间")),
    RouteSpec(72, "pages/article/noticeList", "消息列表", "M1", RouteKind.List, "通知列表和本地已读。", listOf("列表", "已读状态", "详情入口")),
    RouteSpec(73, "pages/index/stuDetail", "学员登录情况", "M1", RouteKind.Detail, "学员登录和考试记录。", listOf("学员资料", "登录记录", "考试记录")),
    RouteSpec(74, "pages/user/integrals", "积分列表", "M1", RouteKind.List, "积分明细分页。", listOf("积分记录", "分页", "类型")),
    RouteSpec(75, "pages/index/xiansuo", "招生线索", "M1", RouteKind.List, "招生线索列表、手机号和拨号。", listOf("线索列表", "查看手机号", "拨号", "定位授权")),
    RouteSpec(76, "pages/webview/invite", "邀请 WebView", "M3", RouteKind.Web, "邀请 H5 容器和分享。", listOf("WebView", "分享统计", "回调")),
    RouteSpec(77, "pages/index/oneyuan", "旧一元福利", "不迁移", RouteKind.Skipped, "旧页只有一张静态图片，除 pages.json 外无任何入口；当前福利由每日打卡页承接。", listOf("不可达静态页")),
    RouteSpec(78, "pages/index/progress", "旧进度演示", "不迁移", RouteKind.Skipped, "旧页除 pages.json 外无入口，内容全部是硬编码的模拟账户与日期，按死代码处理。", listOf("不可达模拟页")),
    RouteSpec(79, "pages/webview/helpList", "帮助列表", "M3", RouteKind.Web, "帮助中心 WebView。", listOf("帮助文章", "WebView", "搜索")),
    RouteSpec(80, "pages/common/horizontal", "横屏容器", "不迁移", RouteKind.Skipped, "旧页除 pages.json 外无调用；科二/科三横屏由原生考试页直接管理。", listOf("不可达旧容器")),
    RouteSpec(81, "pages/common/landscape", "横屏容器", "不迁移", RouteKind.Skipped, "旧页除 pages.json 外无调用；科二/科三横屏由原生考试页直接管理。", listOf("不可达旧容器")),
    RouteSpec(82, "pages/common/popup", "通用弹窗", "不迁移", RouteKind.Skipped, "唯一调用方是已注释入口对应的 overallView 分享页，正式运行不可达。", listOf("不可达旧弹窗")),
    RouteSpec(83, "pages/scan/scanWeb", "扫一扫页面", "不迁移", RouteKind.Skipped, "仅由旧扫码页跳转；旧导航的 showScan 始终为默认 false，产品运行不可达。", listOf("不可达扫码结果页")),
    RouteSpec(84, "pages/scan/scan", "扫一扫", "不迁移", RouteKind.Skipped, "旧导航定义了扫码方法，但全工程没有页面启用 showScan，产品运行不可达。", listOf("不可达扫码页")),
    RouteSpec(85, "pages/scan/scanLogin", "扫码登录", "不迁移", RouteKind.Skipped, "仅由不可达的旧扫码页跳转，当前产品没有扫码登录入口。", listOf("不可达扫码登录")),
    RouteSpec(86, "native/fieldManager", "申请管理人", "N", RouteKind.Settings, "考场标准（灯光/评判/起步语音）负责人申请与查看；负责人可编辑本考场标准，多地教练可申请。", listOf("考场切换", "负责人信息", "申请入口", "已通过状态")),
)

/**
 * Returns the RouteSpec whose id equals the argument. It resolves ids 1 to 86 that are present in
 * the catalog, plus 1003. There is no nullable result: an unknown id raises an exception, so
 * callers that accept ids from outside should only pass ids taken from these values.
 */
fun routeById(id: Int): RouteSpec {
    // The poster materials route is not an element of nativeRouteCatalog, so it needs its own
    // branch before the scan. The comparison reads posterMaterialsRoute.id instead of repeating
    // 1003, so changing that route's id keeps the lookup in step. For example, routeById(1003)
    // returns here without touching the list, while routeById(57) falls through to the scan below.
    if (id == posterMaterialsRoute.id) return posterMaterialsRoute
    // Kotlin's first walks the list from the front and returns the earliest match. Because the ids
    // are strictly increasing, at most one entry can match, so list order never changes which
    // entry is returned. When nothing matches, first throws NoSuchElementException. That happens
    // for the gap ids such as 44, and for 1001 and 1002, which live outside the list. Making
    // another standalone route reachable here needs a branch like the one above, or the route must
    // be added to the catalog.
    return nativeRouteCatalog.first { it.id == id }
}
