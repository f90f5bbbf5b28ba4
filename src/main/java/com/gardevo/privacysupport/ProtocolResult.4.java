package com.gardevo.privacysupport;

import android.util.Log;
import java.util.List;

/**
 * Holds one agreement for display: its name, its HTML body and an opened flag, plus an optional
 * list of ProtocolInfo entries. Every field starts at its Java default (null, or false for opened)
 * until a setter or obtainUser fills it in.
 */
public class ProtocolResult {
    private String content;
    private String name;
    /**
     * Defaults to false, so a result built with the plain constructor reads as not opened unless
     * setOpened(true) is called.
     */
    private boolean opened;
    /**
     * Stays null unless setProtocolList is called, and obtainUser never sets it, so callers of
     * getProtocolList must handle null.
     */
    private List<ProtocolInfo> protocolList;

    /***
     * 用户服务协议
     */
    private static ProtocolResult obtainUser(){
        // Only name, opened and content are filled in below. The list field is left null.
        ProtocolResult result =new ProtocolResult();
        // The flag is set explicitly because its default is false.
        result.setOpened(true);
        result.setName("百分教练用户服务协议");
        // The body is HTML, not plain text. Paragraphs are <p> elements, quotes are
        // &ldquo;/&rdquo; entities and blank lines are empty <p>&nbsp;</p> spacers, so it must go
        // through an HTML renderer. Shown as raw text, the tags and entities would appear
        // literally. New paragraphs should follow the same pattern of a spacer line between each
        // paragraph. The trailing "\n" only affects the source string, not the rendered spacing.
        // The whole expression is literals joined with +, so it is one constant string. A string
        // constant may take at most 65535 bytes in its class-file encoding, and each Chinese
        // character takes three bytes there: 10,000 characters already come to about 30,000 bytes.
        // Lengthening this text substantially can therefore make the build fail.
        result.setContent("<p>百分教练用户服务协议</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>最新修改日期：2022年12月1日</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>版本生效日期：2021年12月1日</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>【重要提示】用户在点击同意本协议之前，应当认真阅读本协议。<strong>请用户务必审慎阅读、充分理解各条款内容</strong>（条款标题仅为检索定位之用，不视为对条款主旨的任何概括或限制），<strong>特别是免除或者限制责任的条款、法律适用和争议解决条款及其他关键条款。</strong>如有疑问，可向平台客服咨询。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>【签约动作】若用户点击同意本协议或以其他方式表示接受本协议或已实际下载、安装、注册、使用&ldquo;百分教练&rdquo;的，即表示用户已充分阅读、理解并接受本协议的全部内容，本协议即构成对双方有约束力的法律文件。阅读本协议的过程中，如果用户不同意本协议或其中任何条款约定，用户应立即停止使用&ldquo;百分教练&rdquo;。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>用户承诺，在用户开始使用&ldquo;百分教练&rdquo;及/或实际使用&ldquo;百分教练&rdquo;提供的服务时，用户应当具备中华人民共和国法律规定的与用户行为相适应的民事行为能力。若用户不具备前述与用户行为相适应的民事行为能力，则用户及用户的监护人应依照法律规定承担因此而导致的一切后果。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p><strong>一、关于本协议的范围、变更</strong></p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>1.1本协议是用户与经营者之间就用户下载、安装、使用&ldquo;百分教练&rdquo;，并获得&ldquo;百分教练&rdquo;提供的相关服务所订立的协议。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>1.2由于互联网环境变化以及国家相关法律法规、政策修改，本协议无法保证必然囊括全部的权利和义务，并非恒定不变，故经营者有权根据需要不时地制订、修改、补充本协议及/或各类规则（下称&ldquo;变更事项&rdquo;），修改后的协议或规则将在相关页面或以其他合适的方式进行公布。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>1.3&ldquo;百分教练&rdquo;有权根据业务需要调整经营者，经营者的变更不会影响用户本协议项下的权益，变更后的经营者将按届时的生效规则向用户提供服务且可能提供新的服务项目。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>1.4除法律另有特殊约定外，经营者变更及/或协议内容变更的，一经公布即生效。若用户不同意相关变更的，用户应立即停止使用&ldquo;百分教练&rdquo;。若用户继续使用，则视为同意并愿意受其约束。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p><strong>二、定义及术语</strong></p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>2.1平台经营者（或称&ldquo;经营者&rdquo;、&ldquo;我们&rdquo;）：指经营平台的法律主体，本协议下指&ldquo;示例网络运营方&rdquo;，我们可能随时调整经营者，用户可随时查看彼时平台公示的信息等以确定实际经营主体。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>2.2平台（或称&ldquo;百分教练&rdquo;）：指标注名称为&ldquo;百分教练&rdquo;的移动客户端应用软件、微信小程序、微信公众号以及将来推出的新技术形式。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>2.3平台服务：指经营者基于互联网，通过平台向用户提供各项服务。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>2.4平台规则：指包括本协议及在平台页面已经发布及后续发布的全部规则、实施细则、用户行为规范、公告等为有效维持平台运行而制定的文件。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>2.5平台规则变更：包括但不限于本协议条款的更改、其他平台规则的更改、发布新的平台规则等。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>2.6用户（或称&ldquo;您&rdquo;）：完成登录（注册）程序，获得平台账户的即为平台用户。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p><strong>三、登录（注册）与使用</strong></p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>3.1用户可按照平台页面提示通过第三方账户登录&ldquo;百分教练&rdquo;，目前平台设置微信登录，后续&ldquo;百分教练&rdquo;可能会提供更多的注册或登录方式供用户选择，届时用户可以选择适合自己的方式进行登录（注册）。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>3.2用户应当及时更新用户绑定的信息，以保持用户所提供的信息最新、真实、完整、有效。经营者亦有权对用户提供的信息进行核查，用户应当予以配合。若经营者无法按用户提供的信息与用户取得联系或用户未按经营者要求及时配合核查的，经营者有权中止、终止提供部分或全部&ldquo;百分教练&rdquo;服务，经营者不对此承担责任。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>3.3用户不得将账户交予他人使用（包括但不限于出借、租赁账户及将身份信息借予他人进行认证等使得注册主体与实际使用人不一致的情形），否则经营者有权中止、终止提供部分或全部&ldquo;百分教练&rdquo;服务，用户应承担由此产生的全部责任，并与实际使用人承担连带责任。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>3.4若用户的账户因用户自身操作不当或遭受他人攻击、诈骗等导致的损失及后果，经营者并不承担责任，用户应通过司法、行政等救济途径向侵权行为人追偿。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>3.5用户对自己账户下的所有行为（包括但不限于网上点击同意各类规则协议、授权绑定第三方账户、授权获取第三方账户内相关信息、发布信息等），承担全部责任。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>3.6经营者非常重视用户个人信息的保护，用户使用经营者提供的服务，即表明同意经营者按照其规则收集、存储、使用、披露和保护用户的个人信息。同时为保障用户的信息安全，我们努力采取合理的安全措施来保护用户的信息，使用户的信息不会被泄露、毁损或丢失，具体参见《隐私政策》。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>3.7您理解并接受，我们及/或关联公司提供的服务中可能包括广告，您有权通过预留的联系方式（如联系电话、电子邮箱等）获取您感兴趣的广告信息、促销优惠等商业信息。如您不想接受此类信息，您可以通过短信提示回复退订、联系平台客服或按照我们提供的其他方式进行退订或关闭。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>3.8用户不得制作、复制、发布、传播下列内容，且不得利用&ldquo;百分教练&rdquo;从事以下活动：</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>（1）违反国家法律法规禁止性规定的；</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>（2）政治宣传、封建迷信、淫秽、色情、赌博、暴力、恐怖或者教唆犯罪的；</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>（3）侵犯他人知识产权或涉及第三方商业秘密及其他专有权利的；</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>（4）发布欺诈、虚假、不准确或存在误导性信息的；</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>（5）发布侮辱、诽谤、恐吓、涉及他人隐私等侵害他人合法权益信息的；</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>（6）未经允许，对进入计算机信息网络中存储、处理或者传输的数据和应用程序进行删除、修改或者增加的；</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>（7）故意制作、传播计算机病毒等破坏性程序或从事其他危害计算机信息网络安全的行为的；</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>（8）其他违背社会公共利益或公共道德或依据经营者相关规则的。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p><strong>四、服务内容</strong></p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>4.1【服务概述】&ldquo;百分教练&rdquo;系短视频生态的服务商，目前仅向用户提供短视频工具，用户理解并认可，&ldquo;百分教练&rdquo;系技术服务提供者，并不实际参与用户短视频等内容的制作、发布、传播，如因用户制作、发布、传播内容产生的相关法律责任由用户自行承担。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>4.2【主要功能概述】&ldquo;百分教练&rdquo;目前可为用户提供以下几项主要功能服务，具体服务以&ldquo;百分教练&rdquo;页面显示为准，经营者将不定期完善&ldquo;百分教练&rdquo;的服务，但用户需遵守平台中的各类规则。用户在使用&ldquo;百分教练&rdquo;时，需要保证用户提供或使用的文案素材、链接、视频等，由用户通过合法途径获取或已得到授权或属于用户原创作品，未侵犯任何第三方合法权益，如因用户对以下功能的不当使用，造成&ldquo;百分教练&rdquo;的合法权益损失的，&ldquo;百分教练&rdquo;有权追究该用户的法律责任：</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>4.2.1文案提取：为了更便于用户进行创作，&ldquo;百分教练&rdquo;提供文案提取功能，帮助用户提取短视频部分文案，鉴于语言、技术等各方面的因素，&ldquo;百分教练&rdquo;无法做到每一条短视频的文案最后提取的准确性。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>4.2.2提词器：为了帮助用户在创作短视频时进行更便捷的提示，&ldquo;百分教练&rdquo;为用户提供了提词器功能，用户可通过此功能达到更好的创作效果。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>4.2.3其他功能：用户可查看&ldquo;百分教练&rdquo;内部展示页面，了解&ldquo;百分教练&rdquo;提供的相应其他服务。部分功能需要用户登录后才能使用，否则将无法使用该功能，如&ldquo;提取文案&rdquo;、&ldquo;编辑文案&rdquo;、&ldquo;意见反馈&rdquo;等。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>4.2.4&ldquo;百分教练&rdquo;的部分功能以及已有部分功能还在持续不断更新或升级当中，届时用户可按照&ldquo;百分教练&rdquo;的规则进行使用。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>4.2.5请您注意，平台上可能会展示帮助用户更好的使用平台、进行创作等的内容（包括但不限于使用教程、技巧等）。因您的自身使用行为而产生的损失或责任由您自行承担，请您谨慎对待并注意自行判断该等内容，我们不对该等内容及/或其使用效果进行任何保证、担保。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>4.3【服务费用】用户理解并知悉，经营者为向用户提供服务付出了大量的成本及努力，经营者保留设置收费的服务、决定收费对象、变更收费费率等权利。若届时用户拒绝付费，那么&ldquo;百分教练&rdquo;有权停止为用户提供该等收费功能；如用户继续使用相应功能的，用户应按届时有效的收费政策付费。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p><strong>五、第三方服务及</strong><strong>/或内容说明</strong></p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>5.1用户理解并同意，&ldquo;百分教练&rdquo;服务中可能包含指向第三方网络站点以及第三方内容的链接，经营者并不监督第三方服务及/或内容，不对其拥有控制权。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>5.2用户理解，第三方服务由相应第三方提供并就相关服务及数据独立承担全部责任。用户与第三方之间产生任何的纠纷，请用户与第三方自行协商处理。经营者既不对第三方服务提供保证或担保，更不承担任何责任。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>5.3为持续改善用户体验，用户理解&ldquo;百分教练&rdquo;所包含的第三方服务及/或内容可能出现新增或减少，新增的第三方服务及/或内容同样适用本条约定。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p><strong>六、用户行为规范</strong></p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>6.1用户知晓并同意，用户在使用&ldquo;百分教练&rdquo;及相关服务时会耗用用户的设备、带宽、流量等资源，用户需自行承担由此产生的一切费用。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>6.2用户在使用&ldquo;百分教练&rdquo;服务过程中，需要保证用户的行为合法，包括使用的相关图片、视频、音频、创意等素材来源合法，如因用户的使用行为或创作的作品侵犯任何原创方或第三方的合法权益，用户需自行承担相关法律责任。包括但不限于以下行为：</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>（1）未经权利人允许，用户擅自使用第三方版权内容的行为；</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>（2）未经允许抄袭他人创意或恶意盗取他人作品的行为；</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>（3）未经允许，恶意歪曲、丑化、篡改第三方作品；</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>6.3&nbsp;如用户的作品被&ldquo;百分教练&rdquo;其他用户非法使用或未经同意用于任何商业用途，全部责任及法律后果将由该用户自行承担，&ldquo;百分教练&rdquo;及经营者不承担任何因该用户自主行为所产生的赔偿责任。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>6.4用户在使用&ldquo;百分教练&rdquo;服务或通过&ldquo;百分教练&rdquo;服务所发布的任何内容均不反映或代表，也不得被视为反映或代表&ldquo;百分教练&rdquo;及经营者的观点、立场和想法，&ldquo;百分教练&rdquo;和经营者不对此承担任何责任。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>6.5用户理解并知悉：如用户在中华人民共和国大陆地区以外的国家或地区使用&ldquo;百分教练&rdquo;服务，受限于第三方内容版权、技能服务提供的地域限制以及跨境数据传输相关监管政策要求，用户有可能不能享受正常的&ldquo;百分教练&rdquo;服务。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p><strong>七、知识产权</strong></p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>7.1&ldquo;百分教练&rdquo;所涉计算机软件、技术、程序，UI设计界面所涉整体或组成元素（包括但不限于页面排版方式、按钮图标、美化素材），&ldquo;百分教练&rdquo;标志、文字、图形或其组合之知识产权等合法权益（包括但不限于版权、商标权、专利权、商业秘密及其他相关权利）归经营者所有。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>7.2用户一旦接受本协议，即表明同意将其在&ldquo;百分教练&rdquo;或关联&ldquo;百分教练&rdquo;上发表的任何形式的信息（包括但不限于文字、图片、视频等内容）免费授予百分教练及其关联公司使用该信息、内容，包括但不限于通过各种方式使用该等信息、内容对平台进行宣传推广。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p><strong>八、违约及处理</strong></p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>8.1如用户违约的（包括但不限于经营者发现或收到他人举报），经营者有权根据自身判断，不经提前通知采取如下一项或多项处理措施：</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>经营者根据&ldquo;百分教练&rdquo;规则作出的相应措施（如限制、暂停、终止用户使用部分或全部服务等），不视为违约，因此导致的一切损失均由用户自行承担。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>8.2如若经营者就用户存在违约行为向用户询问的，用户有责任在经营者要求时间内进行说明并出具证据材料。如若用户对经营者的处理措施有异议的，应在知悉该等处理措施之日起3日内书面提出异议及证明材料，未按时提供的，视为用户接受相应的处理措施。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>8.3如用户的行为使经营者及/或其关联公司遭受损失（包括但不限于直接经济损失、商誉损失及对外支付的罚款、赔偿金、和解款、律师费、诉讼费等经济损失），用户应赔偿经营者及/或其关联公司的全部损失。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p><strong>九、免责条款</strong></p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>9.1&ldquo;百分教练&rdquo;不因下列原因承担违约责任：</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>（1）因自然灾害、罢工、暴乱、战争等不可抗力因素；</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>（2）因电力供应故障、通讯网络故障；</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>（3）电脑病毒感染/黑客侵入、软件炸弹或类似情况下的任何电脑硬件或软件故障；</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>（4）其他经营者已尽善意管理，而不为经营者所能避免或克服的因素。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>9.2经营者将按&ldquo;现状&rdquo;和按&ldquo;可得到&rdquo;的状态提供&ldquo;百分教练&rdquo;（网络）服务。在法律所允许的最大限度内，经营者对&ldquo;百分教练&rdquo;服务不做任何明示或暗示的保证或承诺，包括但不限于如下：</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>（1）关于适用性、特定用途适用性、准确性和无侵权行为的任何保证或条件；</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>（2）在服务使用过程或行业惯例中产生的任何保证或条件；</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>（3）在访问或使用第三方服务时不受干扰、没有错误的任何保证或条件；</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>（4）在任何书面或者口头的帮助、答疑过程中所作出的陈述、指导或者展示。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>9.3&ldquo;百分教练&rdquo;及相关服务中包含经营者以各种合法方式获取的第三方提供信息或信息内容链接，经营者无法逐一审查，不具备也不负有审查义务，用户需自行审慎判断，对用户因此遭受的财产、信息等其他有形或无形损失，经营者不承担直接、间接、附带、补充或惩罚性的赔偿责任。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>9.4除法律有明确规定或有生效裁判外，经营者不对任何间接性、后果性、惩罚性、偶然性、特殊性或刑罚性的损害赔偿。用户理解并同意，经营者对用户承担的全部责任，无论因何原因或何种行为方式，始终不超过用户因使用&ldquo;百分教练&rdquo;服务期间而支付给经营者的费用。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>9.5用户需知悉，&ldquo;百分教练&rdquo;提供的相关信息、素材、内容或服务来自第三方互联网平台，并不代表&ldquo;百分教练&rdquo;及经营者的观点，&ldquo;百分教练&rdquo;仅提供技术服务，&ldquo;百分教练&rdquo;及经营者对其真实性、合法性概不负责，也不承担任何法律责任。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p><strong>十、通知</strong></p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>10.1所有发给用户的通知及/或相关行政机关、司法机关的法律文书，都可通过页面公告、系统消息、站内信信息或用户预留的有效联系方式（包括用户的电子邮件地址、联系电话、联系地址等，对于联系方式发生变更的，用户有义务及时更新并保持可被联系的状态，否则自通知发至用户最后预留的地址、电话号码、邮箱等通讯账号之时，即视为通知已送达）发出。该送达方式的适用范围包括一审、二审、再审、执行以及督促等在内的各个司法程序阶段。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>10.2经营者以电子方式发出的通知（包括但不限于在&ldquo;百分教练&rdquo;公告、短信、电子邮件、系统消息以及站内信信息等），在发送成功后即视为送达；以纸质载体发出的通知，按照提供的联系地址交邮后的第五个自然日即视为送达。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p><strong>十一、协议终止</strong></p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>11.1用户认可并同意，为技术升级、服务体系调整或经营策略调整等需要，经营者保留通过提前在&ldquo;百分教练&rdquo;上发布公告、发站内通知或邮件通知等方式，暂停或终止向用户提供部分产品及/或服务（或服务中的相应功能）的权利。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>11.2如用户需要注销自己的账户的，应先向经营者申请注销，经营者审核同意后方可注销账户。该账户的注销，即表明&ldquo;百分教练&rdquo;与用户之间的协议终止。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>11.3本协议终止后，&ldquo;百分教练&rdquo;无义务为用户继续保留或向用户披露用户在使用&ldquo;百分教练&rdquo;服务期间所产生的一切数据、信息，法律法规另有强制性规定的除外。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>11.4无论本协议因何原因中断或终止，在协议中断或终止前的行为所导致的任何赔偿和责任，用户应完全且独立地承担责任。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p><strong>十二、</strong><strong>法律适用、管辖与其他</strong></p>\n" +
                "<p><strong>&nbsp;</strong></p>\n" +
                "<p>12.1本协议之订立、生效、解释、修订、补充、终止、执行与争议解决均适用中华人民共和国大陆地区法律；如法律无相关规定的，参照商业惯例及/或行业惯例。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>12.2因本协议产生的有关争议，由经营者与用户协商解决。协商不成时，双方一致同意向合同签订地杭州市余杭区有管辖权的人民法院提起诉讼。</p>\n" +
                "<p>&nbsp;</p>\n" +
                "<p>12.3本协议任一条款被视为废止、无效或不可执行，该条应视为可分的且并不影响本协议其余条款的有效性及可执行性。</p>");
        // String concatenation calls toString on result. This class does not override it, so
        // Object.toString is used and the log line shows only the class name and hash code, not
        // the name or body.
        Log.e("result","obtainFirst: result"+result);
        return result;
    }
    public String getContent() {
        return content;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the same list reference that was passed to setProtocolList. It is null when none was
     * set, as with results from obtainUser.
     */
    public List<ProtocolInfo> getProtocolList() {
        return protocolList;
    }

    /**
     * False unless setOpened(true) was called. obtainUser always sets it to true.
     */
    public boolean isOpened() {
        return opened;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    /**
     * The list is stored as given, without a copy in this class, so later changes the caller makes
     * to it are visible through getProtocolList. Passing null is accepted and simply clears the
     * field.
     */
    public void setProtocolList(List<ProtocolInfo> protocolList) {
        this.protocolList = protocolList;
    }
}
