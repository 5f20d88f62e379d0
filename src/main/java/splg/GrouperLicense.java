/*
 * Represents a grouper license, either parsed from a text file or built in code, and checks
 * whether it covers a grouper version, a definition year and a module area. Both routes end with
 * licensecode set: read() takes it from the fourth non-blank line, while the programmatic
 * constructors and addModule compute it from the other fields. isValid and isModuleValid recompute
 * the code from the current fields and compare it with the stored one. A field that no longer
 * matches the stored code therefore invalidates the license. toString writes the line layout that
 * read() parses, and check() runs the version, definition-year and area checks in turn, throwing
 * at the first failure.
 */
package splg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GrouperLicense {
	/**
	 * Second precision only: a Date made with new Date() loses its milliseconds when formatted. A
	 * stored license and its freshly parsed copy therefore hash the same text.
	 */
	private static DateFormat datefmt() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}
	
	/**
	 * XORed cyclically over the hash input in calculateLicensecode; changing it changes every
	 * computed license code.
	 */
	private byte[] key = "SPLG Grouper Version {0}".getBytes(StandardCharsets.UTF_8);
	
	private String licensee;
	private int version;
	private GrouperLicenseType type;
	private Date created;
	private List<GrouperLicenseModule> modules = new ArrayList<>();
	/**
	 * Empty string marks a license that could not be read or parsed; isValid and isModuleValid
	 * return false for it.
	 */
	private String licensecode;
	
	/**
	 * Open or read failures set an empty code instead of throwing, so a missing file yields an
	 * invalid license rather than an exception.
	 */
	public GrouperLicense(File file) {
		try(Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))
		{
			read(reader);
		}
		catch(IOException ex) {
			licensecode = "";
		}
		catch(Exception ex) {
			licensecode = "";
		}
	}
	
	public GrouperLicense(Reader reader) {
		read(reader);
	}
	
	/**
	 * After trimming and dropping blank lines the layout is licensee, "<version> <type>",
	 * timestamp, license code, then module names (an optional "Modules:" header is skipped). For
	 * example, "12 Entwicklerlizenz" gives version 12 of that type. Any parse failure sets
	 * licensecode empty, and fields already assigned keep their values.
	 */
	public void read(Reader reader) {
		List<String> lines;
		
		try {
			BufferedReader buf = new BufferedReader(reader);
			lines = new ArrayList<>();
			String line = buf.readLine();
			while(line != null) {
				line = line.trim();
				if(!line.isEmpty()) {
					lines.add(line);
				}
				line = buf.readLine();
			}	
			if(lines.size() >= 4) {
				licensee = lines.get(0); 
				
				// A second line without a space gives vpos -1; substring then throws and the catch
				// empties the code.
				int vpos = lines.get(1).indexOf(' ');
				version = Integer.parseInt(lines.get(1).substring(0, vpos));
				type = GrouperLicenseType.valueOf(lines.get(1).substring(vpos + 1).trim());				
				created =  datefmt().parse(lines.get(2));
				licensecode = lines.get(3);
				for(String moduleName : lines.subList(4, lines.size())) {
					// This header is written by toString; every other line here must be an exact
					// module constant name.
					if(moduleName.equals("Modules:")) continue;
					modules.add(GrouperLicenseModule.valueOf(moduleName));
				}
			}
			else {
				licensecode = "";
			}			
		}
		catch(Exception ex) {
			licensecode = "";
		}
	}
	
	public GrouperLicense(String licensee, int version, GrouperLicenseType type, GrouperLicenseModule... modules) {
		this(licensee, version, type, new Date(), modules);
	}
	
	/**
	 * The code is computed last, after every field it hashes has been set; a null modules array
	 * leaves the list empty.
	 */
	public GrouperLicense(String licensee, int version, GrouperLicenseType type, Date created, GrouperLicenseModule... modules) {
		this.licensee = licensee;
		this.version = version;
		this.type = type;
		this.created = created;
		
		if(modules != null) {
			this.modules.addAll(Arrays.asList(modules));
		}
		
		this.licensecode = calculateLicensecode();
	}
	
	/**
	 * The module list is hashed, so the code must be recomputed; duplicates are kept and hashed
	 * too.
	 */
	public void addModule(GrouperLicenseModule module) {
		modules.add(module);
		this.licensecode = calculateLicensecode();
	}
	
	/**
	 * True only when the stored code matches, a developer license has not expired, and
	 * grouperVersion does not exceed the licensed version.
	 */
	public boolean isValid(int grouperVersion) {
		if(licensecode.isEmpty()) return false;
		if(!licensecode.equals(calculateLicensecode())) {
			return false;
		}
				
		if(type.equals(GrouperLicenseType.Entwicklerlizenz)) {
			Calendar cal = Calendar.getInstance();
			Date now = cal.getTime();
			// Expiry is created plus three months plus one day, at the same time of day. A license
			// created on the 10th at 09:00 stays valid until the 11th, three months later, at
			// 09:00. When the target month is shorter, the day is first clamped to its last day.
			cal.setTime(created);
			cal.setLenient(true);
			cal.add(Calendar.MONTH, 3);
			cal.add(Calendar.DAY_OF_MONTH, 1);
			Date till = cal.getTime();
			if(till.before(now)) {
				return false;
			}
		}	
		
		// The licensed version is an upper bound; any lower grouper version also passes.
		return grouperVersion <= this.version;
	}
	
	public boolean isModuleValid(GrouperLicenseModule module) {
		if(licensecode.isEmpty()) return false;
		if(!licensecode.equals(calculateLicensecode())) {
			return false;
		}
		
		return this.modules.contains(module);
	}
	
	public List<GrouperLicenseModule> getModules() {
		return new ArrayList<>(modules);
	}
	
	public String getLicensee() {
		return licensee;
	}
	
	public int getVersion() {
		return version;
	}
	
	public GrouperLicenseType getType() {
		return type;
	}
	
	public Date getCreated() {
		return created;
	}
	
	public String getLicensecode() {
		return licensecode;
	}
	
	/**
	 * Concatenates licensee, version, type name, formatted date and modules in list order without
	 * separators, so module order changes the code. It XORs the UTF-8 bytes with the key and
	 * hashes them with SHA-1. The 20 digest bytes print as lowercase hex in ten hyphen-separated
	 * groups of four digits, like "1a2b-3c4d-…".
	 */
	private String calculateLicensecode() {
		StringBuilder sb = new StringBuilder();
		sb.append(licensee);
		sb.append(version);
		sb.append(type);
		sb.append(datefmt().format(created));
		for(GrouperLicenseModule module : modules) {
			sb.append(module);
		}
		
		byte[] code = sb.toString().getBytes(Charset.forName("UTF-8"));
		
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-1");
			
			int ki = 0;
			for(int i = 0;i < code.length;i++) {
				// Wraps the key index so a hash input longer than the key reuses it from its
				// start.
				if(ki >= key.length) {
					ki = 0;
				}
				
				code[i] ^= key[ki];
				
				ki++;
			}
			
			sb = new StringBuilder();
			byte[] digest = md.digest(code);
			for(int i = 0;i < digest.length;i++) {
				// A hyphen before every even byte index except 0, i.e. after each two bytes.
				if(i > 0 && i % 2 == 0) sb.append("-");
				sb.append(String.format("%02x", digest[i]));
			}
			
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return ""; // will not happen with "SHA-1"
		}
	}
	
	/**
	 * Name matching is case-insensitive, so "LICENSE_x.TXT" qualifies. listFiles has no defined
	 * order, so with several matches which one is returned is not fixed. Returns null when nothing
	 * matches or the directory cannot be listed.
	 */
	public static File getLicFile(File directory) {
		if(!directory.isDirectory()) return null;
		if(directory.listFiles() == null) return null;
		for(File file : directory.listFiles()) {
			if(file.getName().toLowerCase().startsWith("license") && file.getName().toLowerCase().endsWith(".txt")) {
				return file;
			}
		}
		return null;
	}
	
	@Override
	public String toString() {
		// Invalid licenses serialize to an empty string instead of a file with an empty code line.
		if(this.licensecode == null || this.licensecode.equals("")) return "";
		
		StringBuilder sb = new StringBuilder();
		sb.append(licensee).append("\r\n");
		// Version and type joined by one space, matching the split in read().
		sb.append(this.version + " " + this.type).append("\r\n");
		sb.append(datefmt().format(created) + "\r\n");
		sb.append(licensecode).append("\r\n");
		sb.append("Modules:\r\n");
		for(GrouperLicenseModule module : modules) {
			sb.append(module).append("\r\n");
		}
		return sb.toString();
	}
	
	/**
	 * For licenses up to version 10, definition years map onto version numbers: year 2023 gives
	 * 2023 - 2021 + 10 = 12, which a version-10 license rejects. Higher license versions compare
	 * the year itself.
	 */
	public void check(int grouperVersion, Bereich bereich, SplgDefinition def) {	
		if(!isValid(grouperVersion)) {
			throw new IllegalStateException("License not valid for grouper " + grouperVersion);
		}
		
		if(def == null) {
			throw new IllegalStateException("No Definition set");
		}
		
		int year = def.getYear();
		int definitionVersion = year;
		if(getVersion() <= 10) {
			definitionVersion = year - 2021 + 10;
		}
		
		if(!isValid(definitionVersion)) {
			throw new IllegalStateException("License not valid for definition year " + year);			
		}
		
		checkBereich(bereich);
	}
		
	/**
	 * Areas other than these three pass without any module check.
	 */
	private void checkBereich(Bereich bereich) {
		if(bereich == Bereich.Akutsomatik && !isModuleValid(GrouperLicenseModule.Grouper_Akutsomatik)) {
			throw new IllegalStateException("License not valid for Akutsomatik");
		}	
		if(bereich == Bereich.Rehabilitation && !isModuleValid(GrouperLicenseModule.Grouper_Rehabilitation)) {
			throw new IllegalStateException("License not valid for Rehabilitation");
		}
		if(bereich == Bereich.Psychiatrie && !isModuleValid(GrouperLicenseModule.Grouper_Psychiatrie)) {
			throw new IllegalStateException("License not valid for Psychiatrie");
		}
	}
}
