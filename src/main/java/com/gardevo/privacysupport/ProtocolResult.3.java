package com.gardevo.privacysupport;

/**
 * A named protocol document carrying an opened flag and an HTML body. The static factory below
 * fills all three through the setters before handing the object out.
 */
public class ProtocolResult {

    /**
     * Builds a new instance on every call, so a caller that changes the returned object does not
     * affect later calls. The document text is fixed in code, so a change to the disclosed SDK
     * list means editing the string in this method.
     */
    private static ProtocolResult obtainThirdSDK() {
        ProtocolResult result = new ProtocolResult();
        // Set to true here on every call, with no condition or input.
        result.setOpened(true);
        // Display title of the document, kept in the same language as the body text.
        result.setName("第三方 SDK 服务商目录");
        String content = "<p>第三方SDK收集使用信息说明</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>为保障APP的稳定运行或实现相关功能，我们可能会接入由第三方提供的软件开发包（SDK）实现前述目的。我们会尽到审慎义务，对合作方获取信息的SDK进行严格的安全监测，以保护数据安全。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>我们接入的第三方SDK主要服务于您以及其他的用户的需求，因此在满足新的服务需求及业务功能变更时，我们可能会调整我们接入的第三方SDK。我们会及时在本说明中向您公开说明接入第三方SDK的最新情况。目前App接入的第三方SDK列明如下：</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p><strong><strong>1.友盟</strong></strong></p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>公司： 友盟同欣（北京）科技有限公司</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取信息： 设备识别码（IMEI/MAC地址/android_ID/IDFA/OPENUDID/GUID、SIM 卡 ）、IMSI、安装应用列表、浏览器、会话启动/停止时间、地理位置（可选）、运行中进程信息、设备序列号\\网络状态，idfa，位置信息、电话状态、SDCard</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>应用目的或场景： 用于统计分析、第三方登录、社会化分享、微信支付，性能检测，提供基础反作弊能力，剔除作弊设备。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>隐私政策： https://www.umeng.com/page/policy</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取方式： SDK获取</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p><strong><strong>2.支付宝</strong></strong></p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>公司： 支付宝(中国)网络技术有限公司</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取信息： 支付宝账号ID、真实姓名、账号名、是否实名认证、手机号、设备型号、IP地址、设备软件版本信息、设备识别码（IMSI、IMEI、MAC地址、AndroidID）、所在地区、网络使用习惯、设备相关应用信息以及支付服务操作相关日志、应用列表</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>目的： 帮助用户完成订单付款、提供安全认证服务</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>隐私政策： https://render.alipay.com/p/c/k2cx0tg8</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取方式： SDK获取</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p><strong><strong>3.腾讯x5浏览器内核</strong></strong></p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>公司： 深圳市腾讯计算机系统有限公司</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取信息： 设备识别码（IMEI）、国际移动用户识别码（IMSI）、网卡地址（MAC Address）、用户机型、屏幕尺寸、操作系统版本号、目标API（targetAPI）、网络类型(ApnType)、网络变化监听广播以及 Wifi的mac地址</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>目的： 用于H5页面展示及SDK稳定性分析</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>隐私政策：https://www.tencent.com/zh-cn/privacy-policy.html</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取方式： SDK获取</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p><strong><strong>4.微信登录</strong></strong></p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>公司： 深圳市腾讯计算机系统有限公司</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取信息： 设备型号、操作系统、唯一设备标识符（指由设备制造商编入到设备中的一串字符，可用于以独有方式标识相应设备）、登录IP地址、微信软件版本号、接入网络的方式、类型和状态、网络质量数据、设备加速器（如重力感应设备）、操作日志、服务日志信息等日志信息、手机联系人、个人信息</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>目的： 进行用户标识，获取微信账户进行登录，帮助分享内容至微信</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>隐私政策： https://weixin.qq.com/cgi-bin/readtemplate?lang=zh_CN&amp;t=weixin_agreement&amp;s=privacy</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取方式： SDK获取</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p><strong><strong>5.Bugly</strong></strong></p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>公司： 深圳市腾讯计算机系统有限公司</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取信息： 设备Mac地址、IMEI、IMSI、设备制造商、网络类型、手机操作系统、屏幕尺寸、运营商类型、ip地址、设备环境、设备型号、运行中进程信息</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>目的： 提供移动端应用运行时程序崩溃、卡顿监控服务与分析，提升用户体验</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>隐私政策： https://static.bugly.qq.com/bugly-sdk-privacy-statement.pdf获取方式： SDK获取</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p><strong><strong>6.华为</strong></strong></p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>公司： 华为终端有限公司</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取信息： 设备名称、设备识别符（IMEI、AndroidID）、设备激活时间、硬件型号、操作系统版本、应用程序版本、软件识别码、设备及应用设置、 ID（PLMN）、地理位置、日志信息、应用列表</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>目的： 用于在华为设备上推送消息</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>隐私政策： https://consumer.huawei.com/cn/privacy/privacy-policy/?spm=a1zaa.8161610.0.0.29627621I4wTQE</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取方式： SDK获取</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p><strong><strong>7.OPPO</strong></strong></p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>公司： 广东欢太科技有限公司</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取信息： IMEI号，Serial Number，IMSI，User ID，Android ID，Google Advertising ID, 手机Region设置，设备型号，手机电量，手机操作系统版本及语言、使用推送服务的应用信息（如APP包名及版本号，运行状态）、推送SDK版本号、网络相关信息（如IP或域名连接结果，当前网络类型）、消息发送结果，通知栏状态（如通知栏权限、用户点击行为），锁屏状态（如是否锁屏，是否允许锁屏通知）、应用列表。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>目的： 用于在OPPO设备上推送消息</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>隐私政策： https://open.oppomobile.com/wiki/doc#id=10288</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取方式： SDK获取</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p><strong><strong>8.Vivo</strong></strong></p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>公司： 维沃移动通信有限公司</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取信息： 操作系统版本号、应用程序信息、设备标识符（如IMEI号、SIM 和 IMSI、移动国家码和vivo Android设备的移动网号等）、MAC地址、移动运营商、使用语言、系统设置等系统、设备和应用程序数据、日志信息、位置信息、应用列表</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>目的： 用于在vivo设备上推送消息</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>隐私政策： https://www.vivo.com.cn/about-vivo/privacy-policy</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取方式： SDK获取</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p><strong><strong>9.小米</strong></strong></p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>公司： 小米科技有限责任公司</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取信息： IMEI /OAID（适用于Android Q以上系统） 、IMEI MD5/MEIDMD5、Android ID、VAID、AAID，以及您的MID（适用于MIUI系统）、设备型号、网络类型、设备存储、设备运行进程信息、应用版本、SDK版本、应用列表</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>目的： 用于在小米设备上推送消息</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>隐私政策： https://dev.mi.com/console/doc/detail?spm=a1zaa.8161610.0.0.91f07621ouewDZ&amp;pId=1822</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取方式： SDK获取</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p><strong><strong>10.魅族</strong></strong></p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>公司： 珠海市魅族通讯设备有限公司</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取信息： 设备名称、设备型号、地区和语言设置、设备识别码（IMEI 号码等）、设备硬件信息与状态、使用习惯、IP 地址、Mac 地址、操作系统版本，以及用于访问服务的设备的设置信息、应用列表、应用程序版本、应用状态记录、日志信息、位置信息、应用列表</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>目的： 用于在魅族设备上推送消息</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>隐私政策： https://i.flyme.cn/privacy</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取方式： SDK获取</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p><strong><strong>11.个推</strong></strong></p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>公司：每日互动股份有限公司</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取信息：设备标识符(IMSI)、网络设备硬件地址、网络状态信息、运营商信息、地理位置信息、蓝牙权限、应用列表</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>目的：推送消息</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>隐私政策：https://www.getui.com/privacy</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取方式：SDK获取</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p><strong><strong>12.抖音</strong></strong></p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>公司： 北京微播视界科技有限公司</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取信息： 地理位置信息、手机号、相机、照片、麦克风权限、日志信息、设备通话状态和识别码，识别设备ID</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>目的： 获取抖音授权</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>隐私政策： https://www.douyin.com/agreements/?id=6773901168964798477</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取方式： SDK获取</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p><strong><strong>13.优量汇</strong></strong></p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>公司： 深圳市腾讯计算机系统有限公司</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取信息：设备Mac地址、IMEI、设备制造商、网络类型、手机操作系统、屏幕尺寸、运营商类型、ip地址、应用安装列表、应用列表</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>目的： 进行广告计数收益及广告推荐</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>隐私政策： https://www.tencent.com/zh-cn/privacy-policy.html</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取方式： SDK获取</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p><strong><strong>14.穿山甲</strong></strong></p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>公司： 北京字节跳动科技有限公司</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取信息： 设备识别码（Android ID、IMEI、OAID）、MAC地址、应用安装列表、应用列表</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>目的： 进行广告计数收益及广告推荐</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>隐私政策： https://www.pangle.cn/privacy</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取方式： SDK获取</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p><strong><strong>15.腾讯云IM</strong></strong></p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>公司： 深圳市腾讯计算机系统有限公司</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取信息： 网络类型，用于在控制仪表盘显示用户当前网络类型；系统语言类型，SDK内部处理文字时使用。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>目的： IM通信</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>隐私政策： https://cloud.tencent.com/document/product/269/58094</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取方式： SDK获取</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p><strong><strong>16.TopOnSDK</strong></strong></p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>公司： 广州塔酷信息科技有限公司</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取信息： 个人常用设备信息（MAC地址、IMEI、AndroidID、IMSI、序列号）、系统信息（版本名、版本号、语言）、设备信息（厂商、屏幕分辨率）、网络类型</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>目的： 1、基于用户设备信息调整广告投放策略；2、基于用户设备信息分析广告行为(如广告加载、展示、点击等）</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>隐私政策： https://docs.toponad.com/#/zh-cn/android/NetworkAccess/SDK_Policy/TopOn_SDK_Privacy_Policy_CN</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取方式： SDK获取</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p><strong><strong>17.百度联盟</strong></strong></p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>公司： 百度在线网络技术公司</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取信息： 个人常用设备信息（IMEI、IMSI、IDFA、MEID、OAID 、AndroidID等设备标识符）、网络类型、位置信息、应用程序列表</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>目的： 1、帮助开发者进行精细化广告推送；2、根据用户设备中各移动应用的活跃情况优化推广/信息服务体验；3、广告投放统计分析。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>隐私政策： https://union.baidu.com/bqt#/policies</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取方式： SDK获取</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p><strong><strong>18.快手广告</strong></strong></p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>公司： 北京快手广告有限公司</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取信息： 个人常用设备信息（设备型号、IMEI、MAC地址、IMSI、ICCID 、AndroidID、UAID、MEID）、位置信息、网络类型</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>目的： 个性化内容的展示和推送、广告投放与监测归因、广告投放统计分析与反作弊。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>隐私政策： https://www.kuaishou.com/about/policy?tab=privacy</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取方式： SDK获取</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p><strong><strong>19.天翼认证SDK</strong></strong></p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>公司： 中国电信集团有限公司</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取信息： 网络IP地址、网络类型。网络连接状态、蜂窝数据网络和Wi-Fi网络；运行中进程信息。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>目的： 一键登录APP</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>协议名称： 《天翼服务及隐私协议》</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>隐私政策： https://e.189.cn/sdk/agreement/detail.do?hidetop=true</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取方式： SDK获取</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p><strong><strong>20.中国移动认证SDK</strong></strong></p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>公司： 中国移动通信集团有限公司</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取信息： 网络类型、网络地址、运营商类型、本机号码信息，用于一键获取您的手机号码；同时，使用手机设备类型、手机操作系统、硬件厂商用于问题查询、分析、风险控制；运行中进程信息。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>目的： 使用移动手机号码授权登录</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>条款名称： 《中国移动认证服务条款》</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>隐私政策： https://wap.cmpassport.com/resources/html/contract.html</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取方式： SDK获取</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p><strong><strong>21.中国联通SDK</strong></strong></p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>公司： 中国联合网络通信集团有限公司</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取信息： 网络类型、网络地址、运营商类型、本机手机号、手机设备类型、手机操作系统、硬件厂商；运行中进程信息。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>目的： 使用联通手机号码授权登录</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>协议名称： 《中国联通认证服务协议》</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>隐私政策： https://auth.wosms.cn/html/oauth/protocol2.html</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>获取方式： SDK获取</p>";
        // The content is assigned only once the full string is built. Its value is the same on
        // every call.
        result.setContent(content);
        return result;
    }
}
