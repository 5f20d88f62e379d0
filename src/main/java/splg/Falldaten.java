/*
 * One case held as public string fields plus three lists that start empty, so callers fill the
 * lists in place. In GrouperTest's rendered testcase only the fields that were set appear, for
 * example (burnr "12") (fallid "7") (austritt "20240315"). Each diagnosis follows, then each
 * treatment with its operators after it.
 */
package splg;

import java.util.ArrayList;
import java.util.List;

/** Ein Fall, wie ihn der Grouper als Befehle an die Engine weitergibt. */
public class Falldaten {
	public String burnr;
	public String fallid;
	public String plz;
	public String standort;
	public String standortkanton;
	public String wohnkanton;
	public String erhebungsjahr;
	public String statistikfall;
	public String behandlungsart;
	public String tarifsystem;
	public String austritt;
	public String agey;
	public String aged;
	public String ssw;
	public String ggw;
	public String dmb;
	public String freiwilligkeit;
	public String ave;
	public String weg;
	public String sn;
	public String skz;
	public String ea;
	public String ad;
	public String ana;
	public String ed;
	public String mk;
	public String ei;
	public String gew;
	public String hktr;
	public String drg;
	public String pcg;
	public String rcg;
	public String mdc;
	public String cw;
	public String pccl;
	public String ecwt;
	public String zusatz;
	public List<FalldatenDiagnose> diagnosen = new ArrayList<>();
	public List<FalldatenBehandlung> behandlungen = new ArrayList<>();
	public List<FalldatenPatientenbewegung> bewegungen = new ArrayList<>();
}
