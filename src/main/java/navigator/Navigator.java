/*
 * Runs a minimal HTTP server on the loopback interface so that a program can show pages in a
 * browser and read what the user submits. beginPage blocks until a browser sends a GET or POST. It
 * parses the request line, the headers and the form fields into path and form. Requests for
 * ignored names, downloads and unsupported methods are answered inside its loop, and it keeps
 * waiting. Otherwise it writes a 200 HTML header and returns, so the caller writes the body with
 * print or println, reads fields with get and containsKey, then calls endPage. The client channel,
 * the inbb read buffer, path, method, form and beginPageCalled are shared by every method, so
 * calls must follow the order beginPage, then page output and form reads, then endPage.
 * readMimeTypes turns the embedded mime.types text into an extension map that sendFile uses for
 * Content-Type.
 */
package navigator;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * All request state lives in instance fields with no synchronization, so one instance serves one
 * browser request at a time from a single thread, and each beginPage overwrites what the previous
 * request left behind.
 */
public class Navigator
{
    // port d'écoute HTTP (pour accéder à l'interface, cf println à la fin du constructeur)
    private int port = 8080;
    
    /**
     * Listening channel opened and bound in the constructor; it stays in blocking mode, so each
     * accept in beginPage waits until a browser connects.
     */
    private ServerSocketChannel serv;
    /**
     * The one connection being served. beginPage replaces it on each accept, and readLine, read,
     * print and sendFile all use it. endPage or sendFile closes it, so print works only between a
     * successful beginPage and the matching endPage.
     */
    private SocketChannel client;
    /**
     * Decoded field name to value for the current request, cleared at the start of each beginPage.
     * A name sent twice keeps its last value because put overwrites, and a name sent without '='
     * maps to "".
     */
    private TreeMap<String,String> form = new TreeMap<>();

    // fichiers considérés comme sans risque à transmettre
    private TreeSet<String> allowedDL = new TreeSet<>();
    
    // fichiers ignorés (réponse 404)
    private TreeSet<String> ignoredDL = new TreeSet<>();
    
    /**
     * Request target of the current request. For a parsed GET this is the decoded path without the
     * query; for POST it stays exactly as sent on the request line.
     */
    private String path = "";
    /**
     * First token of the request line. Only "GET" and "POST" reach the caller; any other value
     * gets a 405 inside beginPage.
     */
    private String method = "";
    /**
     * Set by beginPage and reset by endPage, so a second beginPage without an endPage in between
     * is detected instead of silently replacing the open client.
     */
    private boolean beginPageCalled = false;
    
    /**
     * Kept in read mode between calls: the bytes from position to limit are received but not yet
     * consumed. readLine and read share it, so body bytes that arrived in the same socket read as
     * the headers are still there when the body is read.
     */
    private ByteBuffer inbb = ByteBuffer.allocate(4096);
    private ByteBuffer outbb = ByteBuffer.allocate(4096);
    
    // extension -> type MIME
    private TreeMap<String,String> mimeTypes = new TreeMap<>();
    
    // true pour afficher beaucoup d'informations de débogage sur la console
    boolean debug = false;
    
    // true for debug level "INFO"
    boolean verbose = true;

    // table au format mime.types : type MIME suivi de ses extensions
    private static final String mimeFile = """
application/A2L					a2l
application/AML					aml
application/andrew-inset			ez
application/ATF					atf
application/ATFX				atfx
application/ATXML				atxml
application/atom+xml				atom
application/atomcat+xml				atomcat
application/atomdeleted+xml			atomdeleted
application/atomsvc+xml				atomsvc
application/atsc-dwd+xml			dwd
application/atsc-held+xml			held
application/atsc-rsat+xml			rsat
application/auth-policy+xml			apxml
application/bacnet-xdd+zip			xdd
application/calendar+xml			xcs
application/cbor				cbor
application/cccex				c3ex
application/ccmp+xml				ccmp
application/ccxml+xml				ccxml
application/CDFX+XML				cdfx
application/cdmi-capability			cdmia
application/cdmi-container			cdmic
application/cdmi-domain				cdmid
application/cdmi-object				cdmio
application/cdmi-queue				cdmiq
application/CEA					cea
application/cellml+xml				cellml cml
application/clr                     1clr
application/clue_info+xml			clue
application/cms					cmsc
application/cpl+xml				cpl
application/csrattrs				csrattrs
application/dash+xml				mpd
application/dashdelta				mpdd
application/davmount+xml			davmount
application/DCD					dcd
application/dicom				dcm
application/DII					dii
application/DIT					dit
application/dskpp+xml				xmls
application/dssc+der				dssc
application/dssc+xml				xdssc
application/dvcs				dvc
application/ecmascript				es
application/efi					efi
application/emma+xml				emma
application/emotionml+xml			emotionml
application/epub+zip				epub
application/exi					exi
application/fastinfoset				finf
application/fdt+xml				fdt
application/font-tdpfr				pfr
application/geo+json				geojson
application/geopackage+sqlite3			gpkg
application/gltf-buffer				glbin glbuf
application/gml+xml				gml
application/gzip				gz tgz
application/hyperstudio				stk
application/inkml+xml				ink inkml
application/ipfix				ipfix
application/its+xml				its
application/javascript				js
application/jrd+json				jrd
application/json				json
application/json-patch+json			json-patch
application/ld+json				jsonld
application/lgr+xml				lgr
application/link-format				wlnk
application/lost+xml				lostxml
application/lostsync+xml			lostsyncxml
application/lpf+zip				lpf
application/LXF					lxf
application/mac-binhex40			hqx
application/mads+xml				mads
application/marc				mrc
application/marcxml+xml				mrcx
application/mathematica				nb ma mb
application/mathml+xml				mml
application/mbox				mbox
application/metalink4+xml			meta4
application/mets+xml				mets
application/MF4					mf4
application/mipc                h5
application/mmt-aei+xml				maei
application/mmt-usd+xml				musd
application/mods+xml				mods
application/mp21				m21 mp21
application/msword				doc
application/mxf					mxf
application/n-quads				nq
application/n-triples				nt
application/ocsp-request			orq
application/ocsp-response			ors
application/octet-stream		bin lha lzh exe class so dll img iso
application/ODA					oda
application/ODX					odx
application/oebps-package+xml			opf
application/ogg					ogx
application/oxps				oxps
application/p2p-overlay+xml			relo
application/pdf					pdf
application/PDX					pdx
application/pem-certificate-chain		pem
application/pgp-encrypted			pgp
application/pgp-signature			sig
application/pkcs10				p10
application/pkcs12				p12 pfx
application/pkcs7-mime				p7m p7c
application/pkcs7-signature			p7s
application/pkcs8				p8
application/pkcs8-encrypted			p8e
application/pkix-cert				cer
application/pkix-crl				crl
application/pkix-pkipath			pkipath
application/pkixcmp				pki
application/pls+xml				pls
application/postscript				ps eps ai
application/provenance+xml			provx
application/prs.cww				cw cww
application/prs.hpub+zip			hpub
application/prs.nprend				rnd rct
application/prs.rdf-xml-crypt			rdf-crypt
application/prs.xsf+xml				xsf
application/pskc+xml				pskcxml
application/rdf+xml				rdf
application/route-apd+xml			rapd
application/route-s-tsid+xml			sls
application/route-usd+xml			rusd
application/reginfo+xml				rif
application/relax-ng-compact-syntax		rnc
application/resource-lists-diff+xml		rld
application/resource-lists+xml			rl
application/rfc+xml				rfcxml
application/rls-services+xml			rs
application/rpki-ghostbusters			gbr
application/rpki-manifest			mft
application/rpki-roa				roa
application/rtf					rtf
application/sarif-external-properties+json sarif-external-properties sarif-external-properties.json
application/sarif+json          sarif sarif.json
application/scim+json				scim
application/scvp-cv-request			scq
application/scvp-cv-response			scs
application/scvp-vp-request			spq
application/scvp-vp-response			spp
application/sdp					sdp
application/senml-etch+cbor			senml-etchc
application/senml-etch+json			senml-etchj
application/senml+cbor				senmlc
application/senml+json				senml
application/senml+xml				senmlx
application/senml-exi				senmle
application/sensml+cbor				sensmlc
application/sensml+json				sensml
application/sensml+xml				sensmlx
application/sensml-exi				sensmle
application/sgml-open-catalog			soc
application/shf+xml				shf
application/sieve				siv sieve
application/simple-filter+xml			cl
application/smil+xml				smil smi sml
application/sparql-query			rq
application/sparql-results+xml			srx
application/sql					sql
application/srgs				gram
application/srgs+xml				grxml
application/sru+xml				sru
application/ssml+xml				ssml
application/stix+json				stix
application/swid+xml				swidtag
application/tamp-apex-update			tau
application/tamp-apex-update-confirm		auc
application/tamp-community-update		tcu
application/tamp-community-update-confirm	cuc
application/td+json				jsontd
application/tamp-error				ter
application/tamp-sequence-adjust		tsa
application/tamp-sequence-adjust-confirm	sac
application/tamp-update				tur
application/tamp-update-confirm			tuc
application/tei+xml				tei teiCorpus odd
application/thraud+xml				tfi
application/timestamp-query			tsq
application/timestamp-reply			tsr
application/timestamped-data			tsd
application/trig				trig
application/ttml+xml				ttml
application/urc-grpsheet+xml			gsheet
application/urc-ressheet+xml			rsheet
application/urc-targetdesc+xml			td
application/urc-uisocketdesc+xml		uis
application/vnd.1000minds.decision-model+xml	1km
application/vnd.3gpp.pic-bw-large		plb
application/vnd.3gpp.pic-bw-small		psb
application/vnd.3gpp.pic-bw-var			pvb
application/vnd.3gpp2.sms			sms
application/vnd.3gpp2.tcap			tcap
application/vnd.3lightssoftware.imagescal	imgcal
application/vnd.3M.Post-it-Notes		pwn
application/vnd.accpac.simply.aso		aso
application/vnd.accpac.simply.imp		imp
application/vnd.acucobol			acu
application/vnd.acucorp				atc acutc
application/vnd.adobe.flash.movie		swf
application/vnd.adobe.formscentral.fcdt		fcdt
application/vnd.adobe.fxp			fxp fxpl
application/vnd.adobe.xdp+xml			xdp
application/vnd.adobe.xfdf			xfdf
application/vnd.afpc.modca			list3820 listafp afp pseg3820
application/vnd.afpc.modca-overlay		ovl
application/vnd.afpc.modca-pagesegment		psg
application/vnd.ahead.space			ahead
application/vnd.airzip.filesecure.azf		azf
application/vnd.airzip.filesecure.azs		azs
application/vnd.amazon.mobi8-ebook		azw3
application/vnd.americandynamics.acc		acc
application/vnd.amiga.ami			ami
application/vnd.android.ota			ota
application/vnd.anki				apkg
application/vnd.anser-web-certificate-issue-initiation	cii
application/vnd.anser-web-funds-transfer-initiation	fti
application/vnd.apple.installer+xml		dist distz pkg mpkg
application/vnd.apple.keynote			keynote
application/vnd.apple.mpegurl			m3u8
application/vnd.apple.numbers			numbers
application/vnd.apple.pages			pages
application/vnd.aristanetworks.swi		swi
application/vnd.artisan+json			artisan
application/vnd.astraea-software.iota		iota
application/vnd.audiograph			aep
application/vnd.autopackage			package
application/vnd.balsamiq.bmml+xml		bmml
application/vnd.banana-accounting		ac2
application/vnd.balsamiq.bmpr			bmpr
application/vnd.blueice.multipass		mpm
application/vnd.bluetooth.ep.oob		ep
application/vnd.bluetooth.le.oob		le
application/vnd.bmi				bmi
application/vnd.businessobjects			rep
application/vnd.cendio.thinlinc.clientconf	tlclient
application/vnd.chemdraw+xml			cdxml
application/vnd.chess-pgn			pgn
application/vnd.chipnuts.karaoke-mmd		mmd
application/vnd.cinderella			cdy
application/vnd.citationstyles.style+xml	csl
application/vnd.claymore			cla
application/vnd.cloanto.rp9			rp9
application/vnd.clonk.c4group			c4g c4d c4f c4p c4u
application/vnd.cluetrust.cartomobile-config	c11amc
application/vnd.cluetrust.cartomobile-config-pkg	c11amz
application/vnd.coffeescript			coffee
application/vnd.collabio.xodocuments.document	xodt
application/vnd.collabio.xodocuments.document-template	xott
application/vnd.collabio.xodocuments.presentation	xodp
application/vnd.collabio.xodocuments.presentation-template	xotp
application/vnd.collabio.xodocuments.spreadsheet	xods
application/vnd.collabio.xodocuments.spreadsheet-template	xots
application/vnd.comicbook-rar			cbr
application/vnd.comicbook+zip			cbz
application/vnd.commerce-battelle	ica icf icd ic0 ic1 ic2 ic3 ic4 ic5 ic6 ic7 ic8
application/vnd.commonspace			csp cst
application/vnd.contact.cmsg			cdbcmsg
application/vnd.coreos.ignition+json		ign ignition
application/vnd.cosmocaller			cmc
application/vnd.crick.clicker			clkx
application/vnd.crick.clicker.keyboard		clkk
application/vnd.crick.clicker.palette		clkp
application/vnd.crick.clicker.template		clkt
application/vnd.crick.clicker.wordbank		clkw
application/vnd.criticaltools.wbs+xml		wbs
application/vnd.crypto-shade-file		ssvc
application/vnd.cryptomator.encrypted   c9r c9s
application/vnd.cryptomator.vault       cryptomator
application/vnd.ctc-posml			pml
application/vnd.cups-ppd			ppd
application/vnd.curl				curl
application/vnd.dart				dart
application/vnd.data-vision.rdz			rdz
application/vnd.dbf				dbf
application/vnd.debian.binary-package		deb udeb
application/vnd.dece.data			uvf uvvf uvd uvvd
application/vnd.dece.ttml+xml			uvt uvvt
application/vnd.dece.unspecified		uvx uvvx
application/vnd.dece.zip			uvz uvvz
application/vnd.denovo.fcselayout-link		fe_launch
application/vnd.desmume.movie			dsm
application/vnd.dna				dna
application/vnd.document+json			docjson
application/vnd.doremir.scorecloud-binary-document	scld
application/vnd.dpgraph				dpg mwc dpgraph
application/vnd.dreamfactory			dfac
application/vnd.dtg.local.flash			fla
application/vnd.dvb.ait				ait
application/vnd.dvb.service			svc
application/vnd.dynageo				geo
application/vnd.dzr				dzr
application/vnd.ecowin.chart			mag
application/vnd.enliven				nml
application/vnd.epson.esf			esf
application/vnd.epson.msf			msf
application/vnd.epson.quickanime		qam
application/vnd.epson.salt			slt
application/vnd.epson.ssf			ssf
application/vnd.ericsson.quickcall		qcall qca
application/vnd.espass-espass+zip		espass
application/vnd.eszigno3+xml			es3 et3
application/vnd.etsi.asic-e+zip			asice sce
application/vnd.etsi.asic-s+zip			asics
application/vnd.etsi.timestamp-token		tst
application/vnd.exstream-empower+zip		mpw
application/vnd.exstream-package		pub
application/vnd.evolv.ecig.profile		ecigprofile
application/vnd.evolv.ecig.settings		ecig
application/vnd.evolv.ecig.theme		ecigtheme
application/vnd.ezpix-album			ez2
application/vnd.ezpix-package			ez3
application/vnd.fastcopy-disk-image		dim
application/vnd.fdf				fdf
application/vnd.fdsn.mseed			msd mseed
application/vnd.fdsn.seed			seed dataless
application/vnd.ficlab.flb+zip			flb
application/vnd.filmit.zfc			zfc
application/vnd.FloGraphIt			gph
application/vnd.fluxtime.clip			ftc
application/vnd.font-fontforge-sfd		sfd
application/vnd.framemaker			fm
application/vnd.frogans.fnc			fnc
application/vnd.frogans.ltf			ltf
application/vnd.fsc.weblaunch			fsc
application/vnd.fujitsu.oasys			oas
application/vnd.fujitsu.oasys2			oa2
application/vnd.fujitsu.oasys3			oa3
application/vnd.fujitsu.oasysgp			fg5
application/vnd.fujitsu.oasysprs		bh2
application/vnd.fujixerox.ddd			ddd
application/vnd.fujixerox.docuworks     xdw
application/vnd.fujixerox.docuworks.binder      xbd
application/vnd.fujixerox.docuworks.container       xct
application/vnd.fuzzysheet			fzs
application/vnd.genomatix.tuxedo		txd
application/vnd.geocube+xml			g3 g³
application/vnd.geogebra.file			ggb
application/vnd.geogebra.slides         ggs
application/vnd.geogebra.tool			ggt
application/vnd.geometry-explorer		gex gre
application/vnd.geonext				gxt
application/vnd.geoplan				g2w
application/vnd.geospace			g3w
application/vnd.gmx				gmx
application/vnd.google-earth.kml+xml		kml
application/vnd.google-earth.kmz		kmz
application/vnd.grafeq				gqf gqs
application/vnd.groove-account			gac
application/vnd.groove-help			ghf
application/vnd.groove-identity-message		gim
application/vnd.groove-injector			grv
application/vnd.groove-tool-message		gtm
application/vnd.groove-tool-template		tpl
application/vnd.groove-vcard			vcg
application/vnd.hal+xml				hal
application/vnd.HandHeld-Entertainment+xml	zmm
application/vnd.hbci				hbci hbc kom upa pkd bpd
application/vnd.hdt				hdt
application/vnd.hhe.lesson-player		les
application/vnd.hp-HPGL				hpgl
application/vnd.hp-hpid				hpi hpid
application/vnd.hp-hps				hps
application/vnd.hp-jlyt				jlt
application/vnd.hp-PCL				pcl
application/vnd.hydrostatix.sof-data		sfd-hdstx
application/vnd.hzn-3d-crossword		x3d
application/vnd.ibm.electronic-media		emm
application/vnd.ibm.MiniPay			mpy
application/vnd.ibm.rights-management		irm
application/vnd.ibm.secure-container		sc
application/vnd.iccprofile			icc icm
application/vnd.ieee.1905			1905.1
application/vnd.igloader			igl
application/vnd.imagemeter.folder+zip		imf
application/vnd.imagemeter.image+zip		imi
application/vnd.immervision-ivp			ivp
application/vnd.immervision-ivu			ivu
application/vnd.ims.imsccv1p1			imscc
application/vnd.insors.igm			igm
application/vnd.intercon.formnet		xpw xpx
application/vnd.intergeo			i2g
application/vnd.intu.qbo			qbo
application/vnd.intu.qfx			qfx
application/vnd.ipunplugged.rcprofile		rcprofile
application/vnd.irepository.package+xml		irp
application/vnd.is-xpr				xpr
application/vnd.isac.fcs			fcs
application/vnd.jam				jam
application/vnd.jcp.javame.midlet-rms		rms
application/vnd.jisp				jisp
application/vnd.joost.joda-archive		joda
application/vnd.kahootz				ktz ktr
application/vnd.kde.karbon			karbon
application/vnd.kde.kchart			chrt
application/vnd.kde.kformula			kfo
application/vnd.kde.kivio			flw
application/vnd.kde.kontour			kon
application/vnd.kde.kpresenter			kpr kpt
application/vnd.kde.kspread			ksp
application/vnd.kde.kword			kwd kwt
application/vnd.kenameaapp			htke
application/vnd.kidspiration			kia
application/vnd.Kinar				kne knp sdf
application/vnd.koan				skp skd skm skt
application/vnd.kodak-descriptor		sse
application/vnd.las                 las
application/vnd.las.las+json			lasjson
application/vnd.las.las+xml			lasxml
application/vnd.llamagraphics.life-balance.desktop	lbd
application/vnd.llamagraphics.life-balance.exchange+xml	lbe
application/vnd.logipipe.circuit+zip		lcs lca
application/vnd.loom				loom
application/vnd.lotus-1-2-3			123 wk4 wk3 wk1
application/vnd.lotus-approach			apr vew
application/vnd.lotus-freelance			prz pre
application/vnd.lotus-notes			nsf ntf ndl ns4 ns3 ns2 nsh nsg
application/vnd.lotus-organizer			or3 or2 org
application/vnd.lotus-screencam			scm
application/vnd.lotus-wordpro			lwp sam
application/vnd.macports.portpkg		portpkg
application/vnd.mapbox-vector-tile		mvt
application/vnd.marlin.drm.mdcf			mdc
application/vnd.maxmind.maxmind-db		mmdb
application/vnd.mcd				mcd
application/vnd.medcalcdata			mc1
application/vnd.mediastation.cdkey		cdkey
application/vnd.MFER				mwf
application/vnd.mfmp				mfm
application/vnd.micrografx.flo			flo
application/vnd.micrografx.igx			igx
application/vnd.mif				mif
application/vnd.Mobius.DAF			daf
application/vnd.Mobius.DIS			dis
application/vnd.Mobius.MBK			mbk
application/vnd.Mobius.MQY			mqy
application/vnd.Mobius.MSL			msl
application/vnd.Mobius.PLC			plc
application/vnd.Mobius.TXF			txf
application/vnd.mophun.application		mpn
application/vnd.mophun.certificate		mpc
application/vnd.mozilla.xul+xml			xul
application/vnd.ms-3mfdocument			3mf
application/vnd.ms-artgalry			cil
application/vnd.ms-asf				asf
application/vnd.ms-cab-compressed		cab
application/vnd.ms-excel			xls xlm xla xlc xlt xlw
application/vnd.ms-excel.template.macroEnabled.12	xltm
application/vnd.ms-excel.addin.macroEnabled.12	xlam
application/vnd.ms-excel.sheet.binary.macroEnabled.12	xlsb
application/vnd.ms-excel.sheet.macroEnabled.12	xlsm
application/vnd.ms-fontobject			eot
application/vnd.ms-htmlhelp			chm
application/vnd.ms-ims				ims
application/vnd.ms-lrm				lrm
application/vnd.ms-officetheme			thmx
application/vnd.ms-powerpoint			ppt pps pot
application/vnd.ms-powerpoint.addin.macroEnabled.12	ppam
application/vnd.ms-powerpoint.presentation.macroEnabled.12	pptm
application/vnd.ms-powerpoint.slide.macroEnabled.12	sldm
application/vnd.ms-powerpoint.slideshow.macroEnabled.12	ppsm
application/vnd.ms-powerpoint.template.macroEnabled.12	potm
application/vnd.ms-project			mpp mpt
application/vnd.ms-tnef				tnef tnf
application/vnd.ms-word.document.macroEnabled.12	docm
application/vnd.ms-word.template.macroEnabled.12	dotm
application/vnd.ms-works			wcm wdb wks wps
application/vnd.ms-wpl				wpl
application/vnd.ms-xpsdocument			xps
application/vnd.msa-disk-image			msa
application/vnd.mseq				mseq
application/vnd.multiad.creator			crtr
application/vnd.multiad.creator.cif		cif
application/vnd.musician			mus
application/vnd.muvee.style			msty
application/vnd.mynfc				taglet
application/vnd.nebumind.line       nebul line
application/vnd.nervana				entity request bkm kcm
application/vnd.nimn				nimn
application/vnd.nitf				nitf
application/vnd.neurolanguage.nlu		nlu
application/vnd.nintendo.nitro.rom		nds
application/vnd.nintendo.snes.rom		sfc smc
application/vnd.noblenet-directory		nnd
application/vnd.noblenet-sealer			nns
application/vnd.noblenet-web			nnw
application/vnd.nokia.n-gage.ac+xml		ac
application/vnd.nokia.n-gage.data		ngdat
application/vnd.nokia.n-gage.symbian.install	n-gage
application/vnd.nokia.radio-preset		rpst
application/vnd.nokia.radio-presets		rpss
application/vnd.novadigm.EDM			edm
application/vnd.novadigm.EDX			edx
application/vnd.novadigm.EXT			ext
application/vnd.oasis.opendocument.chart			odc
application/vnd.oasis.opendocument.chart-template		otc
application/vnd.oasis.opendocument.database			odb
application/vnd.oasis.opendocument.formula			odf
application/vnd.oasis.opendocument.graphics			odg
application/vnd.oasis.opendocument.graphics-template		otg
application/vnd.oasis.opendocument.image			odi
application/vnd.oasis.opendocument.image-template		oti
application/vnd.oasis.opendocument.presentation			odp
application/vnd.oasis.opendocument.presentation-template	otp
application/vnd.oasis.opendocument.spreadsheet			ods
application/vnd.oasis.opendocument.spreadsheet-template		ots
application/vnd.oasis.opendocument.text				odt
application/vnd.oasis.opendocument.text-master			odm
application/vnd.oasis.opendocument.text-template		ott
application/vnd.oasis.opendocument.text-web			oth
application/vnd.olpc-sugar			xo
application/vnd.oma.dd2+xml			dd2
application/vnd.onepager			tam
application/vnd.onepagertamp			tamp
application/vnd.onepagertamx			tamx
application/vnd.onepagertat			tat
application/vnd.onepagertatp			tatp
application/vnd.onepagertatx			tatx
application/vnd.openblox.game+xml		obgx
application/vnd.openblox.game-binary		obg
application/vnd.openeye.oeb			oeb
application/vnd.openofficeorg.extension		oxt
application/vnd.openstreetmap.data+xml		osm
application/vnd.openxmlformats-officedocument.presentationml.presentation pptx
application/vnd.openxmlformats-officedocument.presentationml.slide	sldx
application/vnd.openxmlformats-officedocument.presentationml.slideshow	ppsx
application/vnd.openxmlformats-officedocument.presentationml.template	potx
application/vnd.openxmlformats-officedocument.spreadsheetml.sheet	xlsx
application/vnd.openxmlformats-officedocument.spreadsheetml.template	xltx
application/vnd.openxmlformats-officedocument.wordprocessingml.document	docx
application/vnd.openxmlformats-officedocument.wordprocessingml.template	dotx
application/vnd.osa.netdeploy			ndc
application/vnd.osgeo.mapguide.package		mgp
application/vnd.osgi.dp				dp
application/vnd.osgi.subsystem			esa
application/vnd.oxli.countgraph			oxlicg
application/vnd.palm				prc pdb pqa oprc
application/vnd.panoply				plp
application/vnd.patentdive			dive
application/vnd.pawaafile			paw
application/vnd.pg.format		    	str
application/vnd.pg.osasli			ei6
application/vnd.piaccess.application-licence	pil
application/vnd.picsel				efif
application/vnd.pmi.widget			wg
application/vnd.pocketlearn			plf
application/vnd.powerbuilder6			pbd
application/vnd.preminet			preminet
application/vnd.previewsystems.box		box vbox
application/vnd.proteus.magazine		mgz
application/vnd.psfs				psfs
application/vnd.publishare-delta-tree		qps
application/vnd.pvi.ptid1			ptid
application/vnd.qualcomm.brew-app-res		bar
application/vnd.Quark.QuarkXPress		qxd qxt qwd qwt qxl qxb
application/vnd.quobject-quoxdocument		quox quiz
application/vnd.rainstor.data			tree
application/vnd.rar				rar
application/vnd.realvnc.bed			bed
application/vnd.recordare.musicxml		mxl
application/vnd.rig.cryptonote			cryptonote
application/vnd.route66.link66+xml		link66
application/vnd.sailingtracker.track		st
application/vnd.sar				SAR
application/vnd.scribus				scd sla slaz
application/vnd.sealed.3df			s3df
application/vnd.sealed.csf			scsf
application/vnd.sealed.doc			sdoc sdo s1w
application/vnd.sealed.eml			seml sem
application/vnd.sealed.mht			smht smh
application/vnd.sealed.ppt			sppt s1p
application/vnd.sealed.tiff			stif
application/vnd.sealed.xls			sxls sxl s1e
application/vnd.sealedmedia.softseal.html	stml s1h
application/vnd.sealedmedia.softseal.pdf	spdf spd s1a
application/vnd.seemail				see
application/vnd.sema				sema
application/vnd.semd				semd
application/vnd.semf				semf
application/vnd.shade-save-file			ssv
application/vnd.shana.informed.formdata		ifm
application/vnd.shana.informed.formtemplate	itp
application/vnd.shana.informed.interchange	iif
application/vnd.shana.informed.package		ipk
application/vnd.shp				shp
application/vnd.shx				shx
application/vnd.sigrok.session			sr
application/vnd.SimTech-MindMapper		twd twds
application/vnd.smaf				mmf
application/vnd.smart.notebook			notebook
application/vnd.smart.teacher			teacher
application/vnd.snesdev-page-table		ptrom pt
application/vnd.software602.filler.form+xml	fo
application/vnd.software602.filler.form-xml-zip	zfo
application/vnd.solent.sdkm+xml			sdkm sdkd
application/vnd.spotfire.dxp			dxp
application/vnd.spotfire.sfs			sfs
application/vnd.sqlite3				sqlite sqlite3
application/vnd.stepmania.package		smzip
application/vnd.stepmania.stepchart		sm
application/vnd.sun.wadl+xml			wadl
application/vnd.sus-calendar			sus susp
application/vnd.sycle+xml           scl
application/vnd.syncml+xml			xsm
application/vnd.syncml.dm+wbxml			bdm
application/vnd.syncml.dm+xml			xdm
application/vnd.syncml.dmddf+xml		ddf
application/vnd.tao.intent-module-archive	tao
application/vnd.tcpdump.pcap			pcap cap dmp
application/vnd.theqvd				qvd
application/vnd.think-cell.ppttc+json		ppttc
application/vnd.tml				vfr viaframe
application/vnd.tmobile-livetv			tmo
application/vnd.trid.tpt			tpt
application/vnd.triscape.mxs			mxs
application/vnd.trueapp				tra
application/vnd.ufdl				ufdl ufd frm
application/vnd.uiq.theme			utz
application/vnd.umajin				umj
application/vnd.unity				unityweb
application/vnd.uoml+xml			uoml uo
application/vnd.uri-map				urim urimap
application/vnd.valve.source.material		vmt
application/vnd.vcx				vcx
application/vnd.vd-study			mxi study-inter model-inter
application/vnd.vectorworks			vwx
application/vnd.veryant.thin			istc isws
application/vnd.ves.encrypted			VES
application/vnd.vidsoft.vidconference		vsc
application/vnd.visio				vsd vst vsw vss
application/vnd.visionary			vis
application/vnd.vsf				vsf
application/vnd.wap.sic				sic
application/vnd.wap.slc				slc
application/vnd.wap.wbxml			wbxml
application/vnd.wap.wmlc			wmlc
application/vnd.wap.wmlscriptc			wmlsc
application/vnd.webturbo			wtb
application/vnd.wfa.p2p				p2p
application/vnd.wfa.wsc				wsc
application/vnd.wmc				wmc
application/vnd.wolfram.mathematica.package	m
application/vnd.wolfram.player			nbp
application/vnd.wordperfect			wpd
application/vnd.wqd				wqd
application/vnd.wt.stf				stf
application/vnd.wv.csp+wbxml			wv
application/vnd.xara				xar
application/vnd.xfdl				xfdl xfd
application/vnd.xmpie.cpkg			cpkg
application/vnd.xmpie.dpkg			dpkg
application/vnd.xmpie.ppkg			ppkg
application/vnd.xmpie.xlim			xlim
application/vnd.yamaha.hv-dic			hvd
application/vnd.yamaha.hv-script		hvs
application/vnd.yamaha.hv-voice			hvp
application/vnd.yamaha.openscoreformat		osf
application/vnd.yamaha.smaf-audio		saf
application/vnd.yamaha.smaf-phrase		spf
application/vnd.yaoweme				yme
application/vnd.yellowriver-custom-menu		cmp
application/vnd.zul				zir zirz
application/vnd.zzazz.deck+xml			zaz
application/voicexml+xml			vxml
application/voucher-cms+json			vcj
application/wasm                    wasm
application/watcherinfo+xml			wif
application/widget				wgt
application/wsdl+xml				wsdl
application/wspolicy+xml			wspolicy
application/xcap-att+xml			xav
application/xcap-caps+xml			xca
application/xcap-diff+xml			xdf
application/xcap-el+xml				xel
application/xcap-error+xml			xer
application/xcap-ns+xml				xns
application/xhtml+xml				xhtml xhtm xht
application/xliff+xml				xlf
application/xml-dtd				dtd
application/xop+xml				xop
application/xslt+xml				xsl xslt
application/xv+xml				mxml xhvml xvml xvm
application/yang				yang
application/yin+xml				yin
application/zip					zip
application/zstd				zst
audio/32kadpcm					726
audio/aac					adts aac ass
audio/ac3					ac3
audio/AMR					amr
audio/AMR-WB					awb
audio/asc					acn
audio/ATRAC-ADVANCED-LOSSLESS			aal
audio/ATRAC-X					atx
audio/ATRAC3					at3 aa3 omg
audio/basic					au snd
audio/dls					dls
audio/EVRC					evc
audio/EVRCB					evb
audio/EVRCNW					enw
audio/EVRCWB					evw
audio/iLBC					lbc
audio/L16					l16
audio/mhas					mhas
audio/mobile-xmf				mxmf
audio/mp4					m4a
audio/mpeg					mp3 mpga mp1 mp2
audio/ogg					oga ogg opus spx
audio/prs.sid					sid psid
audio/QCELP					qcp
audio/SMV					smv
audio/sofa                  sofa
audio/usac					loas xhe
audio/vnd.audiokoz				koz
audio/vnd.dece.audio				uva uvva
audio/vnd.digital-winds				eol
audio/vnd.dolby.mlp				mlp
audio/vnd.dts					dts
audio/vnd.dts.hd				dtshd
audio/vnd.everad.plj				plj
audio/vnd.lucent.voice				lvp
audio/vnd.ms-playready.media.pya		pya
audio/vnd.nortel.vbk				vbk
audio/vnd.nuera.ecelp4800			ecelp4800
audio/vnd.nuera.ecelp7470			ecelp7470
audio/vnd.nuera.ecelp9600			ecelp9600
audio/vnd.presonus.multitrack			multitrack
audio/vnd.rip					rip
audio/vnd.sealedmedia.softseal.mpeg		smp3 smp s1m
font/collection					ttc
font/otf					otf
font/ttf					ttf
font/woff					woff
font/woff2					woff2
image/aces					exr
image/avci					avci
image/avcs					avcs
image/avif                  avif hif
image/bmp					bmp dib
image/cgm					cgm
image/dicom-rle					drle
image/emf					emf
image/fits					fits fit fts
image/heic					heic
image/heic-sequence				heics
image/heif					heif
image/heif-sequence				heifs
image/hej2k					hej2
image/hsj2					hsj2
image/gif					gif
image/ief					ief
image/jls					jls
image/jp2					jp2 jpg2
image/jph					jph
image/jphc					jhc
image/jpeg					jpg jpeg jpe jfif
image/jpm					jpm jpgm
image/jpx					jpx jpf
image/jxl                   jxl
image/jxr					jxr
image/jxrA					jxra
image/jxrS					jxrs
image/jxs					jxs
image/jxsc					jxsc
image/jxsi					jxsi
image/jxss					jxss
image/ktx					ktx
image/ktx2                  ktx2
image/png					png
image/prs.btif					btif btf
image/prs.pti					pti
image/svg+xml					svg svgz
image/t38					t38
image/tiff					tiff tif
image/tiff-fx					tfx
image/vnd.adobe.photoshop			psd
image/vnd.airzip.accelerator.azv		azv
image/vnd.dece.graphic				uvi uvvi uvg uvvg
image/vnd.djvu					djvu djv
image/vnd.dwg					dwg
image/vnd.dxf					dxf
image/vnd.fastbidsheet				fbs
image/vnd.fpx					fpx
image/vnd.fst					fst
image/vnd.fujixerox.edmics-mmr			mmr
image/vnd.fujixerox.edmics-rlc			rlc
image/vnd.globalgraphics.pgb			pgb
image/vnd.microsoft.icon			ico
image/vnd.mozilla.apng				apng
image/vnd.ms-modi				mdi
image/vnd.pco.b16               b16
image/vnd.radiance				hdr rgbe xyze
image/vnd.sealed.png				spng spn s1n
image/vnd.sealedmedia.softseal.gif		sgif sgi s1g
image/vnd.sealedmedia.softseal.jpg		sjpg sjp s1j
image/vnd.tencent.tap				tap
image/vnd.valve.source.texture			vtf
image/vnd.wap.wbmp				wbmp
image/vnd.xiff					xif
image/vnd.zbrush.pcx				pcx
image/wmf					wmf
message/global					u8msg
message/global-delivery-status			u8dsn
message/global-disposition-notification		u8mdn
message/global-headers				u8hdr
message/rfc822					eml mail art
model/gltf-binary				glb
model/gltf+json					gltf
model/iges					igs iges
model/mesh					msh mesh silo
model/mtl					mtl
model/obj					obj
model/stl					stl
model/vnd.collada+xml				dae
model/vnd.dwf					dwf
model/vnd.gdl					gdl gsm win dor lmp rsm msm ism
model/vnd.gtw					gtw
model/vnd.moml+xml				moml
model/vnd.mts					mts
model/vnd.opengex				ogex
model/vnd.parasolid.transmit.binary		x_b xmt_bin
model/vnd.parasolid.transmit.text		x_t xmt_txt
model/vnd.pytha.pyox            pyo pyox
model/vnd.sap.vds               vds
model/vnd.usdz+zip				usdz
model/vnd.valve.source.compiled-map		bsp
model/vnd.vtu					vtu
model/vrml					wrl vrml
model/x3d+xml					x3db
model/x3d-vrml					x3dv x3dvz
multipart/vnd.bint.med-plus			bmed
multipart/voice-message				vpm
text/cache-manifest				appcache manifest
text/calendar					ics ifb
text/cql                    CQL
text/css					css
text/csv					csv
text/csv-schema					csvs
text/dns					soa zone
text/gff3                   gff3
text/html					html htm
text/jcr-cnd					cnd
text/markdown					markdown md
text/mizar					miz
text/n3						n3
text/plain		txt asc text pm el c h cc hh cxx hxx f90 conf log
text/provenance-notation			provn
text/prs.fallenstein.rst			rst
text/prs.lines.tag				tag dsc
text/richtext					rtx
text/SGML					sgml sgm
text/shaclc                 shaclc shc
text/spdx                   spdx
text/tab-separated-values			tsv
text/troff					t tr roff
text/turtle					ttl
text/uri-list					uris uri
text/vcard					vcf vcard
text/vnd.a					a
text/vnd.abc					abc
text/vnd.ascii-art				ascii
text/vnd.debian.copyright			copyright
text/vnd.DMClientScript				dms
text/vnd.dvb.subtitle				sub
text/vnd.esmertec.theme-descriptor		jtd
text/vnd.ficlab.flt				flt
text/vnd.fly					fly
text/vnd.fmi.flexstor				flx
text/vnd.graphviz				gv dot
text/vnd.hans                   hans
text/vnd.hgl					hgl
text/vnd.in3d.3dml				3dml 3dm
text/vnd.in3d.spot				spot spo
text/vnd.ms-mediapackage			mpf
text/vnd.net2phone.commcenter.command		ccc
text/vnd.senx.warpscript			mc2
text/vnd.si.uricatalogue			uric
text/vnd.sun.j2me.app-descriptor		jad
text/vnd.sosi					sos
text/vnd.trolltech.linguist			ts
text/vnd.wap.si					si
text/vnd.wap.sl					sl
text/vnd.wap.wml				wml
text/vnd.wap.wmlscript				wmls
text/vtt					vtt
text/xml					xml xsd rng
text/xml-external-parsed-entity			ent
video/3gpp					3gp 3gpp
video/3gpp2					3g2 3gpp2
video/iso.segment				m4s
video/mj2					mj2 mjp2
video/mp4					mp4 mpg4 m4v
video/mpeg					mpeg mpg mpe m1v m2v
video/ogg					ogv
video/quicktime					mov qt
video/vnd.dece.hd				uvh uvvh
video/vnd.dece.mobile				uvm uvvm
video/vnd.dece.mp4				uvu uvvu
video/vnd.dece.pd				uvp uvvp
video/vnd.dece.sd				uvs uvvs
video/vnd.dece.video				uvv uvvv
video/vnd.dvb.file				dvb
video/vnd.fvt					fvt
video/vnd.mpegurl				mxu m4u
video/vnd.ms-playready.media.pyv		pyv
video/vnd.nokia.interleaved-multimedia		nim
video/vnd.radgamettools.bink			bik bk2
video/vnd.radgamettools.smacker			smk
video/vnd.sealed.mpeg1				smpg s11
video/vnd.sealed.mpeg4				s14
video/vnd.sealed.swf				sswf ssw
video/vnd.sealedmedia.softseal.mov		smov smo s1q
video/vnd.youtube.yt				yt
video/vnd.vivo					viv
application/mac-compactpro			cpt
application/metalink+xml			metalink
application/owl+xml				owx
application/rss+xml				rss
application/vnd.android.package-archive		apk
application/vnd.oma.dd+xml			dd
application/vnd.oma.drm.content			dcf
application/vnd.oma.drm.dcf			o4a o4v
application/vnd.oma.drm.message			dm
application/vnd.oma.drm.rights+wbxml		drc
application/vnd.oma.drm.rights+xml		dr
application/vnd.sun.xml.calc			sxc
application/vnd.sun.xml.calc.template		stc
application/vnd.sun.xml.draw			sxd
application/vnd.sun.xml.draw.template		std
application/vnd.sun.xml.impress			sxi
application/vnd.sun.xml.impress.template	sti
application/vnd.sun.xml.math			sxm
application/vnd.sun.xml.writer			sxw
application/vnd.sun.xml.writer.global		sxg
application/vnd.sun.xml.writer.template		stw
application/vnd.symbian.install			sis
application/vnd.wap.mms-message			mms
application/x-annodex				anx
application/x-bcpio				bcpio
application/x-bittorrent			torrent
application/x-bzip2				bz2
application/x-cdlink				vcd
application/x-chrome-extension			crx
application/x-cpio				cpio
application/x-csh				csh
application/x-director				dcr dir dxr
application/x-dvi				dvi
application/x-futuresplash			spl
application/x-gtar				gtar
application/x-hdf				hdf
application/x-java-archive			jar
application/x-java-jnlp-file			jnlp
application/x-java-pack200			pack
application/x-killustrator			kil
application/x-latex				latex
application/x-netcdf				nc cdf
application/x-perl				pl
application/x-rpm				rpm
application/x-sh				sh
application/x-shar				shar
application/x-stuffit				sit
application/x-sv4cpio				sv4cpio
application/x-sv4crc				sv4crc
application/x-tar				tar
application/x-tcl				tcl
application/x-tex				tex
application/x-texinfo				texinfo texi
application/x-troff-man				man 1 2 3 4 5 6 7 8
application/x-troff-me				me
application/x-troff-ms				ms
application/x-ustar				ustar
application/x-wais-source			src
application/x-xpinstall				xpi
application/x-xspf+xml				xspf
application/x-xz				xz
audio/midi					mid midi kar
audio/x-aiff					aif aiff aifc
audio/x-annodex					axa
audio/x-flac					flac
audio/x-matroska				mka
audio/x-mod					mod ult uni m15 mtm 669 med
audio/x-mpegurl					m3u
audio/x-ms-wax					wax
audio/x-ms-wma					wma
audio/x-pn-realaudio				ram rm
audio/x-realaudio				ra
audio/x-s3m					s3m
audio/x-stm					stm
audio/x-wav					wav
chemical/x-xyz					xyz
image/webp					webp
image/x-cmu-raster				ras
image/x-portable-anymap				pnm
image/x-portable-bitmap				pbm
image/x-portable-graymap			pgm
image/x-portable-pixmap				ppm
image/x-rgb					rgb
image/x-targa					tga
image/x-xbitmap					xbm
image/x-xpixmap					xpm
image/x-xwindowdump				xwd
text/html-sandboxed				sandboxed
text/x-pod					pod
text/x-setext					etx
video/webm					webm
video/x-annodex					axv
video/x-flv					flv
video/x-javafx					fxm
video/x-matroska				mkv
video/x-matroska-3d				mk3d
video/x-ms-asf					asx
video/x-ms-wm					wm
video/x-ms-wmv					wmv
video/x-ms-wmx					wmx
video/x-ms-wvx					wvx
video/x-msvideo					avi
video/x-sgi-movie				movie
x-conference/x-cooltalk				ice
x-epoc/x-sisx-app				sisx
""";
    
    /**
     * The order matters: the extension map and the ignore list are ready and inbb is empty before
     * any connection can be accepted.
     */
    public Navigator()
    {
		// Builds mimeTypes once; sendFile relies on it for every download.
		readMimeTypes();
        // A browser's automatic icon request is answered with 404 inside beginPage, so it never
        // shows up as a page request to the caller; allowDownload("favicon.ico") takes it off this
        // list.
        ignoredDL.add("favicon.ico");
        // flip on a new buffer sets limit to 0, so hasRemaining is false and the first readLine
        // goes straight to the socket instead of reading 4096 zero bytes.
        inbb.flip();
        try {
            serv = ServerSocketChannel.open();
            // Binding to "localhost" makes the server reachable only through the loopback
            // interface, on port 8080 unless the field is changed before this point.
            serv.socket().bind(new InetSocketAddress("localhost", port));
            serv.setOption(StandardSocketOptions.SO_REUSEADDR, true);
        } catch (IOException e) {
            e.printStackTrace();
            // A bind failure, for example when the port is already taken, ends the program with
            // status 1, because no page could ever be served.
            System.exit(1);
        }
        System.out.println("Navigator V3\nURL à utiliser dans votre navigateur : http://localhost:" + port);
    }
    
	/**
	 * Reads mimeFile one line at a time. Each line is split on runs of spaces and tabs; the first
	 * token is the MIME type and every later token is an extension mapped to it. For example,
	 * "text/html html htm" adds html→text/html and htm→text/html. Lines starting with '#' are
	 * skipped, and a line with no extension tokens adds nothing.
	 */
	private void readMimeTypes(){
		Scanner scanner = new Scanner(mimeFile);
		while(scanner.hasNextLine()){
			var line = scanner.nextLine();
			// The regex treats mixed tabs and spaces as one separator, so the uneven column
			// alignment in the table does not produce empty tokens between fields.
			var tokens = line.split("[ \t]+");
			// A line of only blanks gives an empty array and an empty line gives [""]; neither
			// has extensions, so neither adds anything.
			if(tokens.length == 0 || tokens[0].startsWith("#")) continue;
			for(int i=1 ; i<tokens.length ; i++){
				// put replaces any earlier mapping, so when two lines list the same extension, the
				// line further down the table wins.
				mimeTypes.put(tokens[i], tokens[0]);
			}
		}
	}
    /**
     * verbose prints connection progress and file sends; debug also echoes every request line,
     * header, body and printed string to stderr.
     */
    public void setVerbose(boolean verbose)  { this.verbose = verbose; }
    public void setDebug(boolean debug) { this.debug = debug; }
    
    /**
     * Loops until a request arrives that the caller must handle. Non-HTTP connections, unsupported
     * methods, ignored names, allowed downloads and I/O errors are each dealt with here, the
     * connection is closed, and the loop accepts again. It returns with the 200 header already
     * written and client still open.
     */
    public void beginPage() {
        try {
            // The check happens before any state is touched, so the exception leaves the pending
            // page and its client as they were.
            if (beginPageCalled) {
                // This RuntimeException is not caught by the enclosing IOException handler, so it
                // reaches the caller.
                throw new RuntimeException("beginPage() appelé alors que la page n'a pas été terminée avec endPage() !");
            }
            beginPageCalled = true;
            if (debug) System.err.println("beginPage() (attente d'une connexion)");
            // path and form are reset before waiting, so values from the previous page cannot leak
            // into this one even if parsing later fails partway.
            path="";
            form.clear();
            boolean done=false;
            // Every branch that answers the browser itself sets done back to false before
            // continue, so only a request that reaches the final 200 header ends the loop.
            while(!done) {
                done=true;
                if (verbose) System.out.println("Attente d'une connexion du navigateur.");
                // Blocks until a browser connects; the previous client was already closed by
                // endPage or sendFile.
                client = serv.accept();
                // clear then flip leaves the buffer empty (limit 0), discarding any bytes left
                // over from the previous connection so they are not parsed as this request.
                inbb.clear();
                inbb.flip();
                try {
                if (verbose) System.out.println("Connexion depuis "+ client.getRemoteAddress());
                // The request line, such as "GET /page?x=1 HTTP/1.1\r"; readLine drops only the
                // '\n', so the third token keeps the '\r', which is never used.
                String line = readLine();
                if (debug) System.err.println(line);
                // Splitting on a single space gives method, target and version for a well-formed
                // request line.
                String lineinfos[]=line.split(" ");
                // A connection that closes at once makes readLine return "", which splits into a
                // single token and lands here, as does any other line without three
                // space-separated parts.
                if (lineinfos.length<3) {
                    if (verbose) System.err.println("Connexion non HTTP depuis"+ client.getRemoteAddress());
                    client.close();
                    done = false;
                    continue;
                }
                method = lineinfos[0];
                path = lineinfos[1];
                // Stays -1 when no Content-Length header is present.
                int length = -1;
                // Reads headers up to the blank line that ends them. readLine returns "" at end of
                // stream too, so a truncated header block also ends the loop instead of spinning.
                while(true) {
                    line = readLine();
                    // Strips the '\r' of the CRLF line ending, so the blank line becomes "" and
                    // header values carry no trailing '\r'.
                    if(line.endsWith("\r")) {
                        line=line.substring(0, line.length()-1);
                    }
                    if (debug) System.err.println(line);
                    if (line.equals("\r")||line.equals("")) break;
                    // Only this exact, case-sensitive spelling with one space after the colon is
                    // read. For example, "Content-Length: 27" splits into ["Content-Length:",
                    // "27"] and length becomes 27.
                    if (line.startsWith("Content-Length:")) {
                        length = Integer.parseInt(line.split(" ")[1]);
                    }
                }
                // The body is read only after the blank line, so inbb is already positioned on its
                // first byte.
                if (method.equals("POST")) {
                    // Takes exactly length bytes, first from whatever inbb still holds and then
                    // from the socket, so the connection does not hang waiting for bytes the
                    // browser will never send.
                    String data = read(length);
                    try {
                        if (debug) System.err.println(data);
                        // Parses application/x-www-form-urlencoded data. For "name=Ada+L&x=",
                        // "name=Ada+L" decodes to name→"Ada L" ('+' becomes a space), and "x="
                        // splits into ["x"] because split drops trailing empty strings, so x→"". A
                        // piece like "a=b=c" gives three parts and throws; pairs decoded before it
                        // stay in form.
                        for (String val : data.split("&")) {
                            String kv[] = val.split("=");
                            if (kv.length == 2) {
                                form.put(
									URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
									URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                            } else if (kv.length == 1) {
                                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), "");
                            } else throw new RuntimeException();
                        }
                    } catch (Exception e) {
						// A decoding failure is only reported. The request still reaches the
						// caller, with whatever fields were stored before the failure.
						System.err.println("Failed to decode POST data: "+data);
					}
                } else if (method.equals("GET")) {
                    // Keeps the raw target for the error message, because path is overwritten with
                    // the decoded path below.
                    String uriAndQuery = path;
                    try {
                        // If the target is not a valid URI, the exception skips both the path
                        // assignment and the query parsing, so path keeps the raw target and form
                        // stays empty.
                        URI uri = new URI(path);
                        String query = uri.getRawQuery();
                        // getPath percent-decodes and drops the query. For example,
                        // "/docs/a%20b.txt?v=2" becomes "/docs/a b.txt", which is the form
                        // compared against allowDownload names.
                        path=uri.getPath();
                        // getRawQuery() keeps the query percent-encoded, so each name and value is
                        // decoded once below; it returns null when there is no '?', and "" for a
                        // bare '?'; both leave form empty.
                        if (query != null && query.length() != 0) {
                            // Same splitting and decoding rules as the POST body: a name without
                            // '=' maps to "", a later duplicate overwrites an earlier one, and a
                            // piece with two '=' throws into the handler below.
                            for (String val : query.split("&")) {
                                String kv[] = val.split("=");
                                if (kv.length == 2) {
                                    form.put(
										URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
										URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                                } else if (kv.length == 1) {
                                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), "");
                                } else throw new RuntimeException();
                            }
                        }
                    } catch (Exception e) {
						e.printStackTrace();
                        // As with POST, the request still goes on to the caller after this
                        // message, with the fields parsed before the error.
                        System.err.println("Failed to decode GET query: "+uriAndQuery);
					}
           		}
                else {
					// Every method except GET and POST, for example HEAD or PUT, gets a 405 here
					// and never reaches the caller.
					if (debug) System.err.println("Method not allowed: "+method);
					print("HTTP/1.1 405 Method Not Allowed\r\n");
					print("Content-Type: text/html; charset=utf-8\r\n");
					print("Connection: close\r\n");
					print("\r\n");
					print("La méthode "+method+" n'est pas gérée.");
					// Closing the socket marks the end of this short body for the browser; the
					// loop then waits for the next connection.
					client.close();
					done = false;
					continue;
				}
                // substring(1) drops the leading '/': "/favicon.ico" gives "favicon.ico". The root
                // "/" has length 1 and skips this check and the download check, so it always
                // reaches the caller.
                if (path.length()>1 && ignoredDL.contains(path.substring(1))){
					 print("HTTP/1.1 404 Not Found\r\n");
					 print("Content-Type: text/html; charset=utf-8\r\n");
					 print("Connection: close\r\n");
					 print("\r\n");
					 client.close();
					 done = false;
					 continue;
				}
                 // sendFile writes the whole response and closes client, so the loop goes on and
                 // the caller never sees download requests. For example, after
                 // allowDownload("img/logo.png"), a GET for "/img/logo.png" is served from the
                 // working directory.
                 if (path.length()>1 && path.charAt(0)=='/'&& allowedDL.contains(path.substring(1))) { // download
					sendFile(path.substring(1));
					done = false;
					continue;
				}
                 // en-tête de la page HTML que l'appelant écrit ensuite
                 print("HTTP/1.1 200 OK\r\n");
                 // The caller's print calls form the body, so it must produce HTML encoded in
                 // UTF-8, which is how print encodes strings.
                 print("Content-Type: text/html; charset=utf-8\r\n");
                 // Each page is generated per request, so the browser is told not to reuse an old
                 // copy when the same path is requested again.
                 print("Cache-Control: no-cache, no-store, must-revalidate\r\n");
                 // No Content-Length is sent, so the browser takes the body to end when endPage
                 // closes the connection.
                 print("Connection: close\r\n");
                 // The empty line ends the header block; beginPage returns right after it, and
                 // every later print belongs to the body.
                 print("\r\n");
                } catch (IOException e) {
                    // A browser that cancels a download or resets the connection ends only this
                    // request; the loop waits for the next connection.
                    System.err.println("Exception: " + e);
                    // Only this connection is dropped; the loop accepts the next one, and path and
                    // form may hold partial values until the next request overwrites them.
                    client.close();
                    done = false;
                }
             }
         } catch (IOException e) {
             // Failing to accept a connection is treated as fatal, since no further page could be
             // served.
             e.printStackTrace();
             System.exit(1);
         }
     }
     /**
      * Closes the page that beginPage opened. Closing the connection tells the browser the body is
      * complete, since no length was announced. It needs the client left by a successful
      * beginPage.
      */
     public void endPage() {
        try {
            if (debug) System.err.println("endPage()");
            // Cleared before close so a later beginPage is allowed even if close throws.
            beginPageCalled = false;
            client.close();
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        }
     }
     /**
      * name is a path relative to the working directory, compared with the request path minus its
      * leading '/'. Removing it from ignoredDL lets a name such as "favicon.ico" be served as a
      * file instead of answered with 404.
      */
     public void allowDownload(String name){
        allowedDL.add(name);
        ignoredDL.remove(name);
     }

     // #### Tools
     private String readLine() throws IOException
     {
        // Bytes are collected before decoding, so a multi-byte UTF-8 character split across two
        // socket reads is still decoded whole.
        Vector<Byte> v = new Vector<>();
        // Starts at 0 so the do-while cannot stop before a '\n' has actually been read.
        byte b = 0;
        do{
            // Refills only when inbb is empty, so bytes already buffered past the previous line
            // are consumed first.
            if (!inbb.hasRemaining()) {
                inbb.clear();
                int nb = client.read(inbb);
                // At end of stream the bytes gathered so far are returned, "" if none, which the
                // callers treat as a blank line.
                if (nb < 0) break;
                inbb.flip();
            }
            // The '\n' is consumed but not stored, and everything after it stays in inbb for the
            // next readLine or read.
            while (inbb.hasRemaining() && (b = inbb.get()) != '\n') {
                v.add(b);
            }
        } while (b != '\n');
        byte buf[] = new byte[v.size()];
        for (int i = 0; i < buf.length; i++) buf[i] = v.get(i);
        return new String(buf, StandardCharsets.UTF_8);
     }
     // lecture de length octets
     private String read(int length) throws IOException
     {
        // Expects length ≥ 0 and reads exactly that many bytes. Example: if the header read pulled
        // 300 bytes of which the last 27 are the body and length is 27, every byte comes from inbb
        // with no socket read.
        byte buf[] = new byte[length];
        for (int i = 0; i < length; i++) {
            if (!inbb.hasRemaining()) {
                inbb.clear();
                int nb = client.read(inbb);
                // The browser closed the connection before sending the announced body. beginPage
                // catches this IOException, closes the client and waits for another connection.
                if (nb < 0) throw new IOException("Connexion aborted!");
                inbb.flip();
            }

            // Reads byte by byte because Content-Length counts bytes, not characters.
            buf[i] = inbb.get();
        }
        return new String(buf, StandardCharsets.UTF_8);
     }
     /**
      * Encodes s as UTF-8 and writes all of it. The loop repeats because a single write may send
      * only part of the buffer.
      */
     public void print(String s)
    {
        try {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            if (debug) System.err.println("print " + s);
            ByteBuffer bb = ByteBuffer.allocate(b.length);
            bb.put(b);
            bb.flip();
            while (bb.hasRemaining()) client.write(bb);
        }
        catch (IOException e) { System.err.println("Exception: " + e); }
     }
     /**
      * Appends '\n' only, which is enough for HTML body text but not for header lines, which need
      * "\r\n".
      */
     public void println(String s) { print(s + '\n'); }
     /**
      * For a parsed GET this is the decoded path without the query, such as "/page"; it is ""
      * before the first beginPage.
      */
     public String getPath() { return path; }
     public boolean containsKey(String name) { return form.containsKey(name); }
     /**
      * null when the field was not sent, "" when it was sent without a value, so containsKey is
      * needed to tell those cases apart.
      */
     public String get(String name) { return form.get(name); }

         /**
          * path is relative to the working directory. One of three responses is written (404, 403,
          * or 200 with the file's bytes), and client is closed at the end in each case, which is
          * why beginPage does not close it after a download.
          */
         private void sendFile(String path) throws IOException
    {
        // Used when the name has no extension or the extension is not in the table.
        String mimetype="application/octet-stream";
        File f = new File(path);
        // Checked before reading so the browser gets a status line instead of a dropped
        // connection.
        if (!f.exists()) { // 404 not found
            print("HTTP/1.1 404 Not Found\r\n");
            print("Content-Type: text/plain; charset=utf-8\r\n");
            print("Connection: close\r\n");
            print("\r\n");
            print("Not found.");
        } else if (!f.canRead()) { // 403 forbidden
            print("HTTP/1.1 403 Forbidden\r\n");
            print("Content-Type: text/plain; charset=utf-8\r\n");
            print("Connection: close\r\n");
            print("\r\n");
            print("Forbidden.");
        } else {// 200 OK
         	// Lower-casing then splitting on '.' makes the last piece the extension. "Report.PDF"
         	// gives ["report","pdf"] → application/pdf; "backup.tar.gz" gives "gz" →
         	// application/gzip; "README" has one piece and keeps the default, and so does "file.",
         	// because split drops the trailing empty string.
         	String name[] = path.toLowerCase().split("\\.");
        	if(name.length>1&&mimeTypes.get(name[name.length-1])!=null)
					mimetype = mimeTypes.get(name[name.length-1]);
            print("HTTP/1.1 200 OK\r\n");
            print("Content-Type: "+mimetype+"\r\n");
            print("Cache-Control: no-cache, no-store, must-revalidate\r\n");
            print("Connection: close\r\n");
            print("\r\n");
            // Opened only after the 200 header is written. If opening fails, the IOException goes
            // up to beginPage, which closes the client.
            FileChannel fc = FileChannel.open(Paths.get(path), EnumSet.of(StandardOpenOption.READ));
            // The file is streamed in 8192-byte chunks instead of being loaded whole, so file size
            // does not limit memory use.
            ByteBuffer bb = ByteBuffer.allocate(8192);
			if(verbose)System.err.println("Envoi du fichier "+path+" ("+mimetype+")");
            // fc.read returns -1 at end of file, which ends the loop; while the buffer has room, a
            // read before the end returns at least one byte.
            while (fc.read(bb) > 0) {
                // flip exposes only the bytes just read, so a final partial chunk is not padded
                // with stale bytes.
                bb.flip();
                // The channel is blocking, so write() returns only once all of bb is sent.
                client.write(bb);
                // clear readies the full buffer for the next chunk after write has drained it.
                bb.clear();
            }
            fc.close();
        }
        // Closing the connection ends the response for the browser, since no Content-Length was
        // sent.
        client.close();
    }
}
