/*
 * Keeps a static lookup of 34 provinces and the cities of each, addressed by zero-based province
 * and city positions. The data can be loaded in two ways: init parses the embedded XML string
 * through analysisXML, and otherwise the first getter call fills the fields from the literal
 * arrays in initData. getProvince and getCity read through getProvinceArray and getCityArrayList,
 * so a lookup works even if init was never called. getRawAddress only reads the text of an asset;
 * nothing here parses what it returns. All state is static and shared by every caller.
 */
package com.talsatec.mtll.nativecode;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds only static members; the private constructor means it is never instantiated.
 */
public class AddressData {
	/**
	 * Raw List whose element i is a String[] of the cities of province i. Lookups assume it lines
	 * up by position with provinceArray.
	 */
	private static List cityArrayList = new ArrayList();
	/**
	 * Province names in document or literal order; position i here pairs with element i of
	 * cityArrayList.
	 */
	private static String[] provinceArray;
	/**
	 * Embedded XML with one province element per region, each holding its city elements. The name
	 * attribute comes first in every element, which analysisXML relies on. The index attribute is
	 * one-based but is never read. Lookups use position in document order instead. The province
	 * order matches the literal arrays in initData, so either load path yields the same positions.
	 */
	private static String addressData = "<root>"+
	"	<province name=\"北京市\" index=\"1\">"+
	"		<city name=\"北京市\" index=\"1\" />"+
	"	</province>"+
	"	<province name=\"天津市\" index=\"2\">"+
	"		<city name=\"天津市\" index=\"1\" />"+
	"	</province>"+
	"	<province name=\"上海市\" index=\"3\">"+
	"		<city name=\"上海市\" index=\"1\" />"+
	"	</province>"+
	"	<province name=\"重庆市\" index=\"4\">"+
	"		<city name=\"重庆市\" index=\"1\" />"+
	"	</province>"+
	"	<province name=\"河北省\" index=\"5\">"+
	"		<city name=\"石家庄市\" index=\"1\" />"+
	"		<city name=\"唐山市\" index=\"2\" />"+
	"		<city name=\"秦皇岛市\" index=\"3\" />"+
	"		<city name=\"邯郸市\" index=\"4\" />"+
	"		<city name=\"邢台市\" index=\"5\" />"+
	"		<city name=\"保定市\" index=\"6\" />"+
	"		<city name=\"张家口市\" index=\"7\" />"+
	"		<city name=\"承德市\" index=\"8\" />"+
	"		<city name=\"沧州市\" index=\"9\" />"+
	"		<city name=\"廊坊市\" index=\"10\" />"+
	"		<city name=\"衡水市\" index=\"11\" />"+
	"	</province>"+
	"	<province name=\"山西省\" index=\"6\">"+
	"		<city name=\"太原市\" index=\"1\" />"+
	"		<city name=\"大同市\" index=\"2\" />"+
	"		<city name=\"阳泉市\" index=\"3\" />"+
	"		<city name=\"长治市\" index=\"4\" />"+
	"		<city name=\"晋城市\" index=\"5\" />"+
	"		<city name=\"朔州市\" index=\"6\" />"+
	"		<city name=\"晋中市\" index=\"7\" />"+
	"		<city name=\"运城市\" index=\"8\" />"+
	"		<city name=\"忻州市\" index=\"9\" />"+
	"		<city name=\"临汾市\" index=\"10\" />"+
	"		<city name=\"吕梁市\" index=\"11\" />"+
	"	</province>"+
	"	<province name=\"台湾省\" index=\"7\">"+
	"		<city name=\"台北市\" index=\"1\" />"+
	"		<city name=\"高雄市\" index=\"2\" />"+
	"		<city name=\"基隆市\" index=\"3\" />"+
	"		<city name=\"台中市\" index=\"4\" />"+
	"		<city name=\"台南市\" index=\"5\" />"+
	"		<city name=\"新竹市\" index=\"6\" />"+
	"		<city name=\"嘉义市\" index=\"7\" />"+
	"		<city name=\"台北县\" index=\"8\" />"+
	"		<city name=\"宜兰县\" index=\"9\" />"+
	"		<city name=\"桃园县\" index=\"10\" />"+
	"		<city name=\"新竹县\" index=\"11\" />"+
	"		<city name=\"苗栗县\" index=\"12\" />"+
	"		<city name=\"台中县\" index=\"13\" />"+
	"		<city name=\"彰化县\" index=\"14\" />"+
	"		<city name=\"南投县\" index=\"15\" />"+
	"		<city name=\"云林县\" index=\"16\" />"+
	"		<city name=\"嘉义县\" index=\"17\" />"+
	"		<city name=\"台南县\" index=\"18\" />"+
	"		<city name=\"高雄县\" index=\"19\" />"+
	"		<city name=\"屏东县\" index=\"20\" />"+
	"		<city name=\"澎湖县\" index=\"21\" />"+
	"		<city name=\"台东县\" index=\"22\" />"+
	"		<city name=\"花莲县\" index=\"23\" />"+
	"	</province>"+
	"	<province name=\"辽宁省\" index=\"8\">"+
	"		<city name=\"沈阳市\" index=\"1\" />"+
	"		<city name=\"大连市\" index=\"2\" />"+
	"		<city name=\"鞍山市\" index=\"3\" />"+
	"		<city name=\"抚顺市\" index=\"4\" />"+
	"		<city name=\"本溪市\" index=\"5\" />"+
	"		<city name=\"丹东市\" index=\"6\" />"+
	"		<city name=\"锦州市\" index=\"7\" />"+
	"		<city name=\"营口市\" index=\"8\" />"+
	"		<city name=\"阜新市\" index=\"9\" />"+
	"		<city name=\"辽阳市\" index=\"10\" />"+
	"		<city name=\"盘锦市\" index=\"11\" />"+
	"		<city name=\"铁岭市\" index=\"12\" />"+
	"		<city name=\"朝阳市\" index=\"13\" />"+
	"		<city name=\"葫芦岛市\" index=\"14\" />"+
	"	</province>"+
	"	<province name=\"吉林省\" index=\"9\">"+
	"		<city name=\"长春市\" index=\"1\" />"+
	"		<city name=\"吉林市\" index=\"2\" />"+
	"		<city name=\"四平市\" index=\"3\" />"+
	"		<city name=\"辽源市\" index=\"4\" />"+
	"		<city name=\"通化市\" index=\"5\" />"+
	"		<city name=\"白山市\" index=\"6\" />"+
	"		<city name=\"松原市\" index=\"7\" />"+
	"		<city name=\"白城市\" index=\"8\" />"+
	"		<city name=\"延边朝鲜族自治州\" index=\"9\" />"+
	"	</province>"+
	"	<province name=\"黑龙江省\" index=\"10\">"+
	"		<city name=\"哈尔滨市\" index=\"1\" />"+
	"		<city name=\"齐齐哈尔市\" index=\"2\" />"+
	"		<city name=\"鹤 岗 市\" index=\"3\" />"+
	"		<city name=\"双鸭山市\" index=\"4\" />"+
	"		<city name=\"鸡 西 市\" index=\"5\" />"+
	"		<city name=\"大 庆 市\" index=\"6\" />"+
	"		<city name=\"伊 春 市\" index=\"7\" />"+
	"		<city name=\"牡丹江市\" index=\"8\" />"+
	"		<city name=\"佳木斯市\" index=\"9\" />"+
	"		<city name=\"七台河市\" index=\"10\" />"+
	"		<city name=\"黑 河 市\" index=\"11\" />"+
	"		<city name=\"绥 化 市\" index=\"12\" />"+
	"		<city name=\"大兴安岭地区\" index=\"13\" />"+
	"	</province>"+
	"	<province name=\"江苏省\" index=\"11\">"+
	"		<city name=\"南京市\" index=\"1\" />"+
	"		<city name=\"无锡市\" index=\"2\" />"+
	"		<city name=\"徐州市\" index=\"3\" />"+
	"		<city name=\"常州市\" index=\"4\" />"+
	"		<city name=\"苏州市\" index=\"5\" />"+
	"		<city name=\"南通市\" index=\"6\" />"+
	"		<city name=\"连云港市\" index=\"7\" />"+
	"		<city name=\"淮安市\" index=\"8\" />"+
	"		<city name=\"盐城市\" index=\"9\" />"+
	"		<city name=\"扬州市\" index=\"10\" />"+
	"		<city name=\"镇江市\" index=\"11\" />"+
	"		<city name=\"泰州市\" index=\"12\" />"+
	"		<city name=\"宿迁市\" index=\"13\" />"+
	"	</province>"+
	"	<province name=\"浙江省\" index=\"12\">"+
	"		<city name=\"杭州市\" index=\"1\" />"+
	"		<city name=\"宁波市\" index=\"2\" />"+
	"		<city name=\"温州市\" index=\"3\" />"+
	"		<city name=\"嘉兴市\" index=\"4\" />"+
	"		<city name=\"湖州市\" index=\"5\" />"+
	"		<city name=\"绍兴市\" index=\"6\" />"+
	"		<city name=\"金华市\" index=\"7\" />"+
	"		<city name=\"衢州市\" index=\"8\" />"+
	"		<city name=\"舟山市\" index=\"9\" />"+
	"		<city name=\"台州市\" index=\"10\" />"+
	"		<city name=\"丽水市\" index=\"11\" />"+
	"	</province>"+
	"	<province name=\"安徽省\" index=\"13\">"+
	"		<city name=\"合肥市\" index=\"1\" />"+
	"		<city name=\"芜湖市\" index=\"2\" />"+
	"		<city name=\"蚌埠市\" index=\"3\" />"+
	"		<city name=\"淮南市\" index=\"4\" />"+
	"		<city name=\"马鞍山市\" index=\"5\" />"+
	"		<city name=\"淮北市\" index=\"6\" />"+
	"		<city name=\"铜陵市\" index=\"7\" />"+
	"		<city name=\"安庆市\" index=\"8\" />"+
	"		<city name=\"黄山市\" index=\"9\" />"+
	"		<city name=\"滁州市\" index=\"10\" />"+
	"		<city name=\"阜阳市\" index=\"11\" />"+
	"		<city name=\"宿州市\" index=\"12\" />"+
	"		<city name=\"巢湖市\" index=\"13\" />"+
	"		<city name=\"六安市\" index=\"14\" />"+
	"		<city name=\"亳州市\" index=\"15\" />"+
	"		<city name=\"池州市\" index=\"16\" />"+
	"		<city name=\"宣城市\" index=\"17\" />"+
	"	</province>"+
	"	<province name=\"福建省\" index=\"14\">"+
	"		<city name=\"福州市\" index=\"1\" />"+
	"		<city name=\"厦门市\" index=\"2\" />"+
	"		<city name=\"莆田市\" index=\"3\" />"+
	"		<city name=\"三明市\" index=\"4\" />"+
	"		<city name=\"泉州市\" index=\"5\" />"+
	"		<city name=\"漳州市\" index=\"6\" />"+
	"		<city name=\"南平市\" index=\"7\" />"+
	"		<city name=\"龙岩市\" index=\"8\" />"+
	"		<city name=\"宁德市\" index=\"9\" />"+
	"	</province>"+
	"	<province name=\"江西省\" index=\"15\">"+
	"		<city name=\"南昌市\" index=\"1\" />"+
	"		<city name=\"景德镇市\" index=\"2\" />"+
	"		<city name=\"萍乡市\" index=\"3\" />"+
	"		<city name=\"九江市\" index=\"4\" />"+
	"		<city name=\"新余市\" index=\"5\" />"+
	"		<city name=\"鹰潭市\" index=\"6\" />"+
	"		<city name=\"赣州市\" index=\"7\" />"+
	"		<city name=\"吉安市\" index=\"8\" />"+
	"		<city name=\"宜春市\" index=\"9\" />"+
	"		<city name=\"抚州市\" index=\"10\" />"+
	"		<city name=\"上饶市\" index=\"11\" />"+
	"	</province>"+
	"	<province name=\"山东省\" index=\"16\">"+
	"		<city name=\"济南市\" index=\"1\" />"+
	"		<city name=\"青岛市\" index=\"2\" />"+
	"		<city name=\"淄博市\" index=\"3\" />"+
	"		<city name=\"枣庄市\" index=\"4\" />"+
	"		<city name=\"东营市\" index=\"5\" />"+
	"		<city name=\"烟台市\" index=\"6\" />"+
	"		<city name=\"潍坊市\" index=\"7\" />"+
	"		<city name=\"济宁市\" index=\"8\" />"+
	"		<city name=\"泰安市\" index=\"9\" />"+
	"		<city name=\"威海市\" index=\"10\" />"+
	"		<city name=\"日照市\" index=\"11\" />"+
	"		<city name=\"莱芜市\" index=\"12\" />"+
	"		<city name=\"临沂市\" index=\"13\" />"+
	"		<city name=\"德州市\" index=\"14\" />"+
	"		<city name=\"聊城市\" index=\"15\" />"+
	"		<city name=\"滨州市\" index=\"16\" />"+
	"		<city name=\"菏泽市\" index=\"17\" />"+
	"	</province>"+
	"	<province name=\"河南省\" index=\"17\">"+
	"		<city name=\"郑州市\" index=\"1\" />"+
	"		<city name=\"开封市\" index=\"2\" />"+
	"		<city name=\"洛阳市\" index=\"3\" />"+
	"		<city name=\"平顶山市\" index=\"4\" />"+
	"		<city name=\"安阳市\" index=\"5\" />"+
	"		<city name=\"鹤壁市\" index=\"6\" />"+
	"		<city name=\"新乡市\" index=\"7\" />"+
	"		<city name=\"焦作市\" index=\"8\" />"+
	"		<city name=\"濮阳市\" index=\"9\" />"+
	"		<city name=\"许昌市\" index=\"10\" />"+
	"		<city name=\"漯河市\" index=\"11\" />"+
	"		<city name=\"三门峡市\" index=\"12\" />"+
	"		<city name=\"南阳市\" index=\"13\" />"+
	"		<city name=\"商丘市\" index=\"14\" />"+
	"		<city name=\"信阳市\" index=\"15\" />"+
	"		<city name=\"周口市\" index=\"16\" />"+
	"		<city name=\"驻马店市\" index=\"17\" />"+
	"		<city name=\"济源市\" index=\"18\" />"+
	"	</province>"+
	"	<province name=\"湖北省\" index=\"18\">"+
	"		<city name=\"武汉市\" index=\"1\" />"+
	"		<city name=\"黄石市\" index=\"2\" />"+
	"		<city name=\"十堰市\" index=\"3\" />"+
	"		<city name=\"荆州市\" index=\"4\" />"+
	"		<city name=\"宜昌市\" index=\"5\" />"+
	"		<city name=\"襄樊市\" index=\"6\" />"+
	"		<city name=\"鄂州市\" index=\"7\" />"+
	"		<city name=\"荆门市\" index=\"8\" />"+
	"		<city name=\"孝感市\" index=\"9\" />"+
	"		<city name=\"黄冈市\" index=\"10\" />"+
	"		<city name=\"咸宁市\" index=\"11\" />"+
	"		<city name=\"随州市\" index=\"12\" />"+
	"		<city name=\"仙桃市\" index=\"13\" />"+
	"		<city name=\"天门市\" index=\"14\" />"+
	"		<city name=\"潜江市\" index=\"15\" />"+
	"		<city name=\"神农架林区\" index=\"16\" />"+
	"		<city name=\"恩施土家族苗族自治州\" index=\"17\" />"+
	"	</province>"+
	"	<province name=\"湖南省\" index=\"19\">"+
	"		<city name=\"长沙市\" index=\"1\" />"+
	"		<city name=\"株洲市\" index=\"2\" />"+
	"		<city name=\"湘潭市\" index=\"3\" />"+
	"		<city name=\"衡阳市\" index=\"4\" />"+
	"		<city name=\"邵阳市\" index=\"5\" />"+
	"		<city name=\"岳阳市\" index=\"6\" />"+
	"		<city name=\"常德市\" index=\"7\" />"+
	"		<city name=\"张家界市\" index=\"8\" />"+
	"		<city name=\"益阳市\" index=\"9\" />"+
	"		<city name=\"郴州市\" index=\"10\" />"+
	"		<city name=\"永州市\" index=\"11\" />"+
	"		<city name=\"怀化市\" index=\"12\" />"+
	"		<city name=\"娄底市\" index=\"13\" />"+
	"		<city name=\"湘西土家族苗族自治州\" index=\"14\" />"+
	"	</province>"+
	"	<province name=\"广东省\" index=\"20\">"+
	"		<city name=\"广州市\" index=\"1\" />"+
	"		<city name=\"深圳市\" index=\"2\" />"+
	"		<city name=\"珠海市\" index=\"3\" />"+
	"		<city name=\"汕头市\" index=\"4\" />"+
	"		<city name=\"韶关市\" index=\"5\" />"+
	"		<city name=\"佛山市\" index=\"6\" />"+
	"		<city name=\"江门市\" index=\"7\" />"+
	"		<city name=\"湛江市\" index=\"8\" />"+
	"		<city name=\"茂名市\" index=\"9\" />"+
	"		<city name=\"肇庆市\" index=\"10\" />"+
	"		<city name=\"惠州市\" index=\"11\" />"+
	"		<city name=\"梅州市\" index=\"12\" />"+
	"		<city name=\"汕尾市\" index=\"13\" />"+
	"		<city name=\"河源市\" index=\"14\" />"+
	"		<city name=\"阳江市\" index=\"15\" />"+
	"		<city name=\"清远市\" index=\"16\" />"+
	"		<city name=\"东莞市\" index=\"17\" />"+
	"		<city name=\"中山市\" index=\"18\" />"+
	"		<city name=\"潮州市\" index=\"19\" />"+
	"		<city name=\"揭阳市\" index=\"20\" />"+
	"		<city name=\"云浮市\" index=\"21\" />"+
	"	</province>"+
	"	<province name=\"甘肃省\" index=\"21\">"+
	"		<city name=\"兰州市\" index=\"1\" />"+
	"		<city name=\"金昌市\" index=\"2\" />"+
	"		<city name=\"白银市\" index=\"3\" />"+
	"		<city name=\"天水市\" index=\"4\" />"+
	"		<city name=\"嘉峪关市\" index=\"5\" />"+
	"		<city name=\"武威市\" index=\"6\" />"+
	"		<city name=\"张掖市\" index=\"7\" />"+
	"		<city name=\"平凉市\" index=\"8\" />"+
	"		<city name=\"酒泉市\" index=\"9\" />"+
	"		<city name=\"庆阳市\" index=\"10\" />"+
	"		<city name=\"定西市\" index=\"11\" />"+
	"		<city name=\"陇南市\" index=\"12\" />"+
	"		<city name=\"临夏回族自治州\" index=\"13\" />"+
	"		<city name=\"甘南藏族自治州\" index=\"14\" />"+
	"	</province>"+
	"	<province name=\"四川省\" index=\"22\">"+
	"		<city name=\"成都市\" index=\"1\" />"+
	"		<city name=\"自贡市\" index=\"2\" />"+
	"		<city name=\"攀枝花市\" index=\"3\" />"+
	"		<city name=\"泸州市\" index=\"4\" />"+
	"		<city name=\"德阳市\" index=\"5\" />"+
	"		<city name=\"绵阳市\" index=\"6\" />"+
	"		<city name=\"广元市\" index=\"7\" />"+
	"		<city name=\"遂宁市\" index=\"8\" />"+
	"		<city name=\"内江市\" index=\"9\" />"+
	"		<city name=\"乐山市\" index=\"10\" />"+
	"		<city name=\"南充市\" index=\"11\" />"+
	"		<city name=\"眉山市\" index=\"12\" />"+
	"		<city name=\"宜宾市\" index=\"13\" />"+
	"		<city name=\"广安市\" index=\"14\" />"+
	"		<city name=\"达州市\" index=\"15\" />"+
	"		<city name=\"雅安市\" index=\"16\" />"+
	"		<city name=\"巴中市\" index=\"17\" />"+
	"		<city name=\"资阳市\" index=\"18\" />"+
	"		<city name=\"阿坝藏族羌族自治州\" index=\"19\" />"+
	"		<city name=\"甘孜藏族自治州\" index=\"20\" />"+
	"		<city name=\"凉山彝族自治州\" index=\"21\" />"+
	"	</province>"+
	"	<province name=\"贵州省\" index=\"23\">"+
	"		<city name=\"贵阳市\" index=\"1\" />"+
	"		<city name=\"六盘水市\" index=\"2\" />"+
	"		<city name=\"遵义市\" index=\"3\" />"+
	"		<city name=\"安顺市\" index=\"4\" />"+
	"		<city name=\"铜仁地区\" index=\"5\" />"+
	"		<city name=\"毕节地区\" index=\"6\" />"+
	"		<city name=\"黔西南布依族苗族自治州\" index=\"7\" />"+
	"		<city name=\"黔东南苗族侗族自治州\" index=\"8\" />"+
	"		<city name=\"黔南布依族苗族自治州\" index=\"9\" />"+
	"	</province>"+
	"	<province name=\"海南省\" index=\"24\">"+
	"		<city name=\"海口市\" index=\"1\" />"+
	"		<city name=\"三亚市\" index=\"2\" />"+
	"		<city name=\"五指山市\" index=\"3\" />"+
	"		<city name=\"琼海市\" index=\"4\" />"+
	"		<city name=\"儋州市\" index=\"5\" />"+
	"		<city name=\"文昌市\" index=\"6\" />"+
	"		<city name=\"万宁市\" index=\"7\" />"+
	"		<city name=\"东方市\" index=\"8\" />"+
	"		<city name=\"澄迈县\" index=\"9\" />"+
	"		<city name=\"定安县\" index=\"10\" />"+
	"		<city name=\"屯昌县\" index=\"11\" />"+
	"		<city name=\"临高县\" index=\"12\" />"+
	"		<city name=\"白沙黎族自治县\" index=\"13\" />"+
	"		<city name=\"昌江黎族自治县\" index=\"14\" />"+
	"		<city name=\"乐东黎族自治县\" index=\"15\" />"+
	"		<city name=\"陵水黎族自治县\" index=\"16\" />"+
	"		<city name=\"保亭黎族苗族自治县\" index=\"17\" />"+
	"		<city name=\"琼中黎族苗族自治县\" index=\"18\" />"+
	"	</province>"+
	"	<province name=\"云南省\" index=\"25\">"+
	"		<city name=\"昆明市\" index=\"1\" />"+
	"		<city name=\"曲靖市\" index=\"2\" />"+
	"		<city name=\"玉溪市\" index=\"3\" />"+
	"		<city name=\"保山市\" index=\"4\" />"+
	"		<city name=\"昭通市\" index=\"5\" />"+
	"		<city name=\"丽江市\" index=\"6\" />"+
	"		<city name=\"思茅市\" index=\"7\" />"+
	"		<city name=\"临沧市\" index=\"8\" />"+
	"		<city name=\"文山壮族苗族自治州\" index=\"9\" />"+
	"		<city name=\"红河哈尼族彝族自治州\" index=\"10\" />"+
	"		<city name=\"西双版纳傣族自治州\" index=\"11\" />"+
	"		<city name=\"楚雄彝族自治州\" index=\"12\" />"+
	"		<city name=\"大理白族自治州\" index=\"13\" />"+
	"		<city name=\"德宏傣族景颇族自治州\" index=\"14\" />"+
	"		<city name=\"怒江傈僳族自治州\" index=\"15\" />"+
	"		<city name=\"迪庆藏族自治州\" index=\"16\" />"+
	"	</province>"+
	"	<province name=\"青海省\" index=\"26\">"+
	"		<city name=\"西宁市\" index=\"1\" />"+
	"		<city name=\"海东地区\" index=\"2\" />"+
	"		<city name=\"海北藏族自治州\" index=\"3\" />"+
	"		<city name=\"黄南藏族自治州\" index=\"4\" />"+
	"		<city name=\"海南藏族自治州\" index=\"5\" />"+
	"		<city name=\"果洛藏族自治州\" index=\"6\" />"+
	"		<city name=\"玉树藏族自治州\" index=\"7\" />"+
	"		<city name=\"海西蒙古族藏族自治州\" index=\"8\" />"+
	"	</province>"+
	"	<province name=\"陕西省\" index=\"27\">"+
	"		<city name=\"西安市\" index=\"1\" />"+
	"		<city name=\"铜川市\" index=\"2\" />"+
	"		<city name=\"宝鸡市\" index=\"3\" />"+
	"		<city name=\"咸阳市\" index=\"4\" />"+
	"		<city name=\"渭南市\" index=\"5\" />"+
	"		<city name=\"延安市\" index=\"6\" />"+
	"		<city name=\"汉中市\" index=\"7\" />"+
	"		<city name=\"榆林市\" index=\"8\" />"+
	"		<city name=\"安康市\" index=\"9\" />"+
	"		<city name=\"商洛市\" index=\"10\" />"+
	"	</province>"+
	"	<province name=\"广西壮族自治区\" index=\"28\">"+
	"		<city name=\"南宁市\" index=\"1\" />"+
	"		<city name=\"柳州市\" index=\"2\" />"+
	"		<city name=\"桂林市\" index=\"3\" />"+
	"		<city name=\"梧州市\" index=\"4\" />"+
	"		<city name=\"北海市\" index=\"5\" />"+
	"		<city name=\"防城港市\" index=\"6\" />"+
	"		<city name=\"钦州市\" index=\"7\" />"+
	"		<city name=\"贵港市\" index=\"8\" />"+
	"		<city name=\"玉林市\" index=\"9\" />"+
	"		<city name=\"百色市\" index=\"10\" />"+
	"		<city name=\"贺州市\" index=\"11\" />"+
	"		<city name=\"河池市\" index=\"12\" />"+
	"		<city name=\"来宾市\" index=\"13\" />"+
	"		<city name=\"崇左市\" index=\"14\" />"+
	"	</province>"+
	"	<province name=\"西藏自治区\" index=\"29\">"+
	"		<city name=\"拉萨市\" index=\"1\" />"+
	"		<city name=\"那曲地区\" index=\"2\" />"+
	"		<city name=\"昌都地区\" index=\"3\" />"+
	"		<city name=\"山南地区\" index=\"4\" />"+
	"		<city name=\"日喀则地区\" index=\"5\" />"+
	"		<city name=\"阿里地区\" index=\"6\" />"+
	"		<city name=\"林芝地区\" index=\"7\" />"+
	"	</province>"+
	"	<province name=\"宁夏回族自治区\" index=\"30\">"+
	"		<city name=\"银川市\" index=\"1\" />"+
	"		<city name=\"石嘴山市\" index=\"2\" />"+
	"		<city name=\"吴忠市\" index=\"3\" />"+
	"		<city name=\"固原市\" index=\"4\" />"+
	"		<city name=\"中卫市\" index=\"5\" />"+
	"	</province>"+
	"	<province name=\"新疆维吾尔自治区\" index=\"31\">"+
	"		<city name=\"乌鲁木齐市\" index=\"1\" />"+
	"		<city name=\"克拉玛依市\" index=\"2\" />"+
	"		<city name=\"石河子市\" index=\"3\" />"+
	"		<city name=\"阿拉尔市\" index=\"4\" />"+
	"		<city name=\"图木舒克市\" index=\"5\" />"+
	"		<city name=\"五家渠市\" index=\"6\" />"+
	"		<city name=\"吐鲁番市\" index=\"7\" />"+
	"		<city name=\"阿克苏市\" index=\"8\" />"+
	"		<city name=\"喀什市\" index=\"9\" />"+
	"		<city name=\"哈密市\" index=\"10\" />"+
	"		<city name=\"和田市\" index=\"11\" />"+
	"		<city name=\"阿图什市\" index=\"12\" />"+
	"		<city name=\"库尔勒市\" index=\"13\" />"+
	"		<city name=\"昌吉市\" index=\"14\" />"+
	"		<city name=\"阜康市\" index=\"15\" />"+
	"		<city name=\"米泉市\" index=\"16\" />"+
	"		<city name=\"博乐市\" index=\"17\" />"+
	"		<city name=\"伊宁市\" index=\"18\" />"+
	"		<city name=\"奎屯市\" index=\"19\" />"+
	"		<city name=\"塔城市\" index=\"20\" />"+
	"		<city name=\"乌苏市\" index=\"21\" />"+
	"		<city name=\"阿勒泰市\" index=\"22\" />"+
	"	</province>"+
	"	<province name=\"内蒙古自治区\" index=\"32\">"+
	"		<city name=\"呼和浩特市\" index=\"1\" />"+
	"		<city name=\"包头市\" index=\"2\" />"+
	"		<city name=\"乌海市\" index=\"3\" />"+
	"		<city name=\"赤峰市\" index=\"4\" />"+
	"		<city name=\"通辽市\" index=\"5\" />"+
	"		<city name=\"鄂尔多斯市\" index=\"6\" />"+
	"		<city name=\"呼伦贝尔市\" index=\"7\" />"+
	"		<city name=\"巴彦淖尔市\" index=\"8\" />"+
	"		<city name=\"乌兰察布市\" index=\"9\" />"+
	"		<city name=\"锡林郭勒盟\" index=\"10\" />"+
	"		<city name=\"兴安盟\" index=\"11\" />"+
	"		<city name=\"阿拉善盟\" index=\"12\" />"+
	"	</province>"+
	"	<province name=\"澳门特别行政区\" index=\"33\">"+
	"		<city name=\"澳门特别行政区\" index=\"1\" />"+
	"	</province>"+
	"	<province name=\"香港特别行政区\" index=\"34\">"+
	"		<city name=\"香港特别行政区\" index=\"1\" />"+
	"	</province>"+
	"</root>";

	/**
	 * Private so callers use only the static methods.
	 */
	private AddressData() {
	}

	/**
	 * Pull-parses the given XML into provinceArray and cityArrayList. The fields are only touched
	 * after the whole document has parsed. A failure at any point is printed and leaves both
	 * fields as they were.
	 */
	public static void analysisXML(String xml) {
		try {
			// Encodes as UTF-8 here and declares utf-8 to the parser below; the two must agree or
			// the Chinese names would decode wrongly.
			InputStream is = new ByteArrayInputStream(
					xml.getBytes("UTF-8"));
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(is, "utf-8");
			// The first event is START_DOCUMENT. It matches no case and is skipped by the same
			// loop that handles every later event.
			int eventType = parser.getEventType();
			String elementName;
			// Local lists collect results so a half-parsed document never reaches the static
			// fields.
			List proList = new ArrayList();
			List cityList = new ArrayList();
			// Only START_TAG events matter. Text, whitespace and end tags fall through the switch
			// and are stepped over by parser.next().
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// getName is null for non-tag events. Comparing with the literal first means a
				// null name simply fails to match.
				elementName = parser.getName();
				String data = "";
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// The root element and any unknown tag match neither branch and are ignored.
					if ("province".equals(elementName)) {
						// Attribute 0 is the first attribute in the tag, which in addressData is
						// name. If attributes were reordered, the index text would be stored as
						// the name.
						data = parser.getAttributeValue(0);
						proList.add(data);
						// One new city list per province keeps cityList the same size as proList.
						// A province with no city elements still gets an empty array later.
						cityList.add(new ArrayList());
					}
					else if ("city".equals(elementName)) {
						// Each city goes to the most recently opened province. A city before any
						// province makes get(-1) throw, and the catch below then leaves the fields
						// unchanged.
						data = parser.getAttributeValue(0);
						((List) cityList.get(cityList.size() - 1)).add(data);
					}
					break;
				}
				// Advancing at the end of the loop means the END_DOCUMENT check sees each new
				// event before it is processed.
				eventType = parser.next();
			}
			// provinceArray is replaced outright, so a second parse swaps in a new array of the
			// parsed size.
			provinceArray = new String[proList.size()];
			proList.toArray(provinceArray);
			// proList and cityList always have equal sizes, so i indexes both. For addressData
			// this runs 34 times; the fifth province yields an 11-element array.
			for (int i = 0; i < proList.size(); i ++) {
				String[] cityArray = new String[((List) cityList.get(i)).size()];
				((List) cityList.get(i)).toArray(cityArray);
				// Arrays are appended to the existing list rather than replacing it. If
				// cityArrayList already held entries from initData or an earlier parse, the new
				// ones follow them, and lookups by province position keep reading the first
				// entries.
				cityArrayList.add(cityArray);
			}
		}
		catch (Exception e) {
			// Failures are only printed and callers get no signal. If the fields are still empty
			// afterwards, the getters fill them from initData on first use.
			e.printStackTrace();
		}
	}

	/**
	 * Returns the city at zero-based cityIndex within the province at zero-based provinceIndex, or
	 * "" when either index is past the end. Only upper bounds are checked, so indexes must be
	 * non-negative. Example: getCity(4, 0) gives the first city of the fifth province, while
	 * getCity(0, 1) gives "" because the first province has a single entry.
	 */
	public static String getCity(int provinceIndex, int cityIndex) {
		// The province bound is tested before get(provinceIndex), and the city bound before the
		// array read, so neither access goes past the end. The whole chain resolves to one value,
		// with "" for every out-of-range case.
		return getCityArrayList() == null ? ""
				: (getCityArrayList().size() <= provinceIndex ? ""
						: (((String[]) getCityArrayList().get(provinceIndex)).length <= cityIndex ? ""
								: (getCityArrayList().get(provinceIndex) == null ? ""
										: ((String[]) getCityArrayList().get(provinceIndex))[cityIndex])));
	}

	/**
	 * Returns the shared list itself, loading it first if needed. Changes made through the
	 * returned reference alter the data every later lookup sees.
	 */
	public static List getCityArrayList() {
		// initData always leaves 34 entries, so the body runs at most once. It runs only when init
		// was never called or the parse produced nothing.
		while (cityArrayList == null || cityArrayList.size() == 0) {
			initData();
		}
		return cityArrayList;
	}

	/**
	 * Returns the province name at zero-based index, or "" when index is at or past the array
	 * length. With 34 entries, getProvince(33) returns the last name and getProvince(34) returns
	 * "". Negative indexes are not checked.
	 */
	public static String getProvince(int index) {
		// The length test runs before the array read so an index equal to the length yields ""
		// instead of throwing.
		return getProvinceArray() == null ? "" : (getProvinceArray().length <= index ? "" : getProvinceArray()[index]);
	}

	/**
	 * Returns the internal array itself, filling it from initData first if empty. Writes into the
	 * returned array change what getProvince returns.
	 */
	public static String[] getProvinceArray() {
		// Like getCityArrayList, this calls initData at most once, because initData sets a
		// 34-element array. That call also replaces cityArrayList, so both stay aligned.
		while (provinceArray == null || provinceArray.length == 0) {
			initData();
		}
		return provinceArray;
	}

	/**
	 * Reads the asset named address and returns its text. A failure to open propagates as
	 * IOException. A failure during reading is printed and whatever was read so far is returned.
	 */
	public static String getRawAddress(Context context) throws IOException {
		InputStream is = context.getResources().getAssets().open("address");
		// No charset is given, so bytes are decoded with the platform default.
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		// readLine strips line terminators and appends add none back. A file of several lines
		// comes back as one line with the pieces joined directly.
		StringBuffer buff = new StringBuffer();
		String line = null;
		try {
			// Reads until readLine returns null at end of stream; an empty asset gives "".
			while ((line = br.readLine()) != null) {
				buff.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The three streams are closed from outer to inner in their own try, so a read error above
		// does not skip the close calls. A close error is only printed.
		try {
			br.close();
			isr.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returns the collected text even after a read or close error.
		return buff.toString();
	}

	/**
	 * Loads the static fields by parsing the embedded addressData. The context argument is not
	 * used. Calling this before any getter means the data comes from the XML. If a getter already
	 * ran initData, the parsed city arrays are appended after the literal ones, and lookups keep
	 * using those first 34.
	 */
	public static void init(Context context) {
		try {
			// analysisXML catches and prints its own exceptions, so this call returns normally
			// even when the parse fails.
			analysisXML(addressData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fallback loader used by the getters when the fields are empty. It assigns a new province
	 * array and a new city list, discarding any earlier contents. It adds one city array per
	 * province in the same order, so province i pairs with cityi.
	 */
	private static void initData() {
		// Thirty-four names, matching the count of city arrays added below; getProvince and
		// getCity depend on the two staying equal in length and order.
		String[] province = { "北京市", "天津市", "上海市", "重庆市", "河北省", "山西省", "台湾省",
	             "辽宁省", "吉林省", "黑龙江省", "江苏省", "浙江省", "安徽省", "福建省", "江西省",
	              "山东省", "河南省", "湖北省", "湖南省", "广东省", "甘肃省", "四川省", "贵州省",
	             "海南省", "云南省", "青海省", "陕西省", "广西壮族自治区", "西藏自治区", "宁夏回族自治区",
	             "新疆维吾尔自治区", "内蒙古自治区", "澳门特别行政区", "香港特别行政区" };
	      // The local array is stored directly, so getProvinceArray hands out this same array.
	      provinceArray = province;
	      // A fresh list replaces any partly filled list left by a failed parse, so positions
	      // start again at 0.
	      cityArrayList = new ArrayList();
	      // Single-entry arrays repeat the province name, so getCity(p, 0) returns that name for
	      // these regions.
	      String[] city0 = {"北京市"};
	      cityArrayList.add(city0);
	      String[] city1 = {"天津市"};
	      cityArrayList.add(city1);
	      String[] city2 = {"上海市"};
	      cityArrayList.add(city2);
	      String[] city3 = {"重庆市"};
	      cityArrayList.add(city3);
	      // Position 4, so getCity(4, 0) through getCity(4, 10) return these eleven names and
	      // getCity(4, 11) returns "".
	      String[] city4 = {"石家庄市", "唐山市", "秦皇岛市", "邯郸市", "邢台市",
	              "保定市", "张家口市", "承德市", "沧州市", "廊坊市", "衡水市"};
	      cityArrayList.add(city4);
	      String[] city5 = {"太原市", "大同市", "阳泉市", "长治市", "晋城市",
	               "朔州市", "晋中市", "运城市", "忻州市", "临汾市", "吕梁市"};
	      cityArrayList.add(city5);
	      // The largest array here, with 23 entries, so cityIndex values 0 to 22 are valid for
	      // province 6.
	      String[] city6 = {"台北市", "高雄市", "基隆市", "台中市", "台南市", "新竹市",
	             "嘉义市", "台北县", "宜兰县", "桃园县", "新竹县", "苗栗县", "台中县", "彰化县",
	              "南投县", "云林县", "嘉义县", "台南县", "高雄县", "屏东县", "澎湖县", "台东县",
	              "花莲县"};
	      cityArrayList.add(city6);
	      String[] city7 = {"沈阳市", "大连市", "鞍山市", "抚顺市", "本溪市", "丹东市",
	             "锦州市", "营口市", "阜新市", "辽阳市", "盘锦市", "铁岭市","朝阳市",
	              "葫芦岛市" };
	      cityArrayList.add(city7);
	      String[] city8 = {"长春市", "吉林市", "四平市", "辽源市", "通化市", "白山市",
	             "松原市", "白城市", "延边朝鲜族自治州"};
	      cityArrayList.add(city8);
	      // Names are stored exactly as written, inner spaces included, so callers comparing
	      // against these strings must match them as is.
	      String[] city9 = {"哈尔滨市", "齐齐哈尔市", "鹤 岗 市", "双鸭山市", "鸡 西 市",
	               "大 庆 市","伊 春 市", "牡丹江市", "佳木斯市", "七台河市",
	              "黑 河 市", "绥 化 市", "大兴安岭地区"};
	      cityArrayList.add(city9);
	      String[] city10 = {"南京市", "无锡市", "徐州市", "常州市", "苏州市", "南通市",
	              "连云港市", "淮安市", "盐城市", "扬州市", "镇江市", "泰州市",
	              "宿迁市"};
	      cityArrayList.add(city10);
	      String[] city11 = {"杭州市", "宁波市", "温州市", "嘉兴市", "湖州市", "绍兴市",
	              "金华市", "衢州市", "舟山市", "台州市", "丽水市"};
	      cityArrayList.add(city11);
	      String[] city12 = {"合肥市", "芜湖市", "蚌埠市", "淮南市", "马鞍山市", "淮北市",
	              "铜陵市", "安庆市", "黄山市", "滁州市", "阜阳市", "宿州市",
	              "巢湖市", "六安市", "亳州市",  "池州市", "宣城市"};
	      cityArrayList.add(city12);
	      String[] city13 = {"福州市", "厦门市", "莆田市", "三明市", "泉州市",
	              "漳州市", "南平市", "龙岩市", "宁德市"};
	      cityArrayList.add(city13);
	      String[] city14 = {"南昌市", "景德镇市", "萍乡市", "九江市", "新余市", "鹰潭市",
	              "赣州市", "吉安市",  "宜春市", "抚州市", "上饶市"};
	      cityArrayList.add(city14);
	      String[] city15 = {"济南市", "青岛市", "淄博市", "枣庄市", "东营市", "烟台市", 
	              "潍坊市", "济宁市", "泰安市", "威海市", "日照市", "莱芜市",
	              "临沂市", "德州市", "聊城市", "滨州市", "菏泽市"};
	      cityArrayList.add(city15);
	      String[] city16 = {"郑州市", "开封市", "洛阳市", "平顶山市", "安阳市",  "鹤壁市",
	              "新乡市", "焦作市", "濮阳市", "许昌市", "漯河市", "三门峡市",
	              "南阳市", "商丘市", "信阳市", "周口市", "驻马店市", "济源市"};
	      cityArrayList.add(city16);
	      String[] city17 = {"武汉市", "黄石市", "十堰市", "荆州市", "宜昌市",
	              "襄樊市", "鄂州市", "荆门市", "孝感市", "黄冈市", "咸宁市",
	              "随州市", "仙桃市", "天门市", "潜江市", "神农架林区",
	              "恩施土家族苗族自治州"};
	      cityArrayList.add(city17);
	      String[] city18 = {"长沙市", "株洲市", "湘潭市", "衡阳市", "邵阳市", "岳阳市", "常德市", 
	              "张家界市", "益阳市", "郴州市", "永州市", "怀化市", "娄底市",
	              "湘西土家族苗族自治州"};
	      cityArrayList.add(city18);
	      String[] city19 = {"广州市", "深圳市", "珠海市", "汕头市", "韶关市", "佛山市",
	              "江门市", "湛江市", "茂名市", "肇庆市", "惠州市", "梅州市", 
	              "汕尾市", "河源市", "阳江市", "清远市", "东莞市", "中山市", 
	              "潮州市", "揭阳市", "云浮市"};
	      cityArrayList.add(city19);
	      String[] city20 = {"兰州市", "金昌市", "白银市", "天水市", "嘉峪关市", "武威市",  
	              "张掖市", "平凉市", "酒泉市", "庆阳市", "定西市", "陇南市",
	              "临夏回族自治州", "甘南藏族自治州"};
	      cityArrayList.add(city20);
	      String[] city21 = {"成都市", "自贡市", "攀枝花市", "泸州市", "德阳市", "绵阳市",
	              "广元市", "遂宁市", "内江市", "乐山市", "南充市", "眉山市",
	              "宜宾市", "广安市", "达州市", "雅安市", "巴中市", "资阳市",
	              "阿坝藏族羌族自治州", "甘孜藏族自治州", "凉山彝族自治州"};
	      cityArrayList.add(city21);
	      String[] city22 = {"贵阳市", "六盘水市", "遵义市", "安顺市", "铜仁地区",
	              "毕节地区", "黔西南布依族苗族自治州", "黔东南苗族侗族自治州",
	              "黔南布依族苗族自治州"};
	      cityArrayList.add(city22);
	      String[] city23 = {"海口市", "三亚市", "五指山市", "琼海市", "儋州市", "文昌市",
	              "万宁市", "东方市", "澄迈县", "定安县", "屯昌县", "临高县",
	              "白沙黎族自治县", "昌江黎族自治县", "乐东黎族自治县", "陵水黎族自治县",
	              "保亭黎族苗族自治县", "琼中黎族苗族自治县"};
	      cityArrayList.add(city23);
	      String[] city24 = {"昆明市", "曲靖市", "玉溪市", "保山市", "昭通市", "丽江市",
	              "思茅市", "临沧市", "文山壮族苗族自治州", "红河哈尼族彝族自治州",
	              "西双版纳傣族自治州", "楚雄彝族自治州", "大理白族自治州",
	              "德宏傣族景颇族自治州", "怒江傈僳族自治州", "迪庆藏族自治州"};
	      cityArrayList.add(city24);
	      String[] city25 = {"西宁市", "海东地区", "海北藏族自治州", "黄南藏族自治州",
	              "海南藏族自治州", "果洛藏族自治州", "玉树藏族自治州",
	              "海西蒙古族藏族自治州"};
	      cityArrayList.add(city25);
	      String[] city26 = {"西安市", "铜川市", "宝鸡市", "咸阳市", "渭南市", "延安市",
	              "汉中市", "榆林市", "安康市", "商洛市"};
	      cityArrayList.add(city26);
	      String[] city27 = {"南宁市", "柳州市", "桂林市", "梧州市", "北海市", "防城港市",
	              "钦州市", "贵港市", "玉林市", "百色市", "贺州市", "河池市",
	              "来宾市", "崇左市"};
	      cityArrayList.add(city27);
	      String[] city28 = {"拉萨市", "那曲地区", "昌都地区", "山南地区", "日喀则地区",
	              "阿里地区", "林芝地区"};
	      cityArrayList.add(city28);
	      String[] city29 = {"银川市", "石嘴山市", "吴忠市", "固原市", "中卫市"};
	      cityArrayList.add(city29);
	      String[] city30 = {"乌鲁木齐市", "克拉玛依市", "石河子市", "阿拉尔市",
	              "图木舒克市", "五家渠市", "吐鲁番市", "阿克苏市", "喀什市",
	              "哈密市", "和田市", "阿图什市", "库尔勒市", "昌吉市", "阜康市",
	              "米泉市", "博乐市", "伊宁市", "奎屯市", "塔城市", "乌苏市",
	              "阿勒泰市"};
	      cityArrayList.add(city30);
	      String[] city31 = {"呼和浩特市", "包头市", "乌海市", "赤峰市", "通辽市",
	              "鄂尔多斯市", "呼伦贝尔市", "巴彦淖尔市", "乌兰察布市",
	              "锡林郭勒盟", "兴安盟", "阿拉善盟"};
	      cityArrayList.add(city31);
	      // The last two entries, positions 32 and 33, again repeat the province name as their
	      // only city.
	      String[] city32 = {"澳门特别行政区"};
	      cityArrayList.add(city32);
	      String[] city33 = {"香港特别行政区"};
	      // After this add the list holds 34 arrays, the size the getters' bound checks are
	      // measured against.
	      cityArrayList.add(city33);
	}

}
