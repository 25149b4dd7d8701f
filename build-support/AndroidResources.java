import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Android build step for Maven without the Android SDK. exec-maven-plugin runs it in generate-sources:
 *   java AndroidResources.java BASEDIR LINK_JAR MAIN_AARS TEST_AARS EXCLUDES
 * (LINK_JAR: an android-all jar aapt can read; *_AARS: path-separated lists from dependency:build-classpath;
 * EXCLUDES: comma-separated globs under src/main/java of the sources that stay out of the build).
 * 0. target/generated-sources/main mirrors src/main/java, less the excluded files, as links that both compilers read;
 * 1. classes.jar and libs/*.jar of each main AAR go into target/classes, of each test AAR into target/test-classes;
 * 2. each main AAR's res/ goes to target/aar/res/NAME, rewritten where aapt2-only syntax would stop aapt 1;
 * 3. aapt links src/main/res over the AARs' res into target/resources.ap_ and writes the app's R.java
 *    to target/generated-sources/r, plus a small R for each library package (see below);
 * 4. target/test-classes/com/android/tools/test_config.properties tells Robolectric where the .ap_ is.
 * Skips all of it while its inputs are unchanged.
 */
public class AndroidResources {
  static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

  public static void main(String[] args) throws Exception {
    Path base = Path.of(args[0]).toAbsolutePath();
    Path linkJar = Path.of(args[1]).toAbsolutePath();
    List<Path> mainAars = paths(args[2]);
    List<Path> testAars = args.length > 3 ? paths(args[3]) : List.of();
    Path target = base.resolve("target");
    mirrorSources(base.resolve("src/main/java"), target.resolve("generated-sources/main"), args.length > 4 ? args[4] : "");
    Path manifest = base.resolve("src/main/AndroidManifest.xml");
    Path appRes = base.resolve("src/main/res");
    Path resOut = target.resolve("aar/res");
    Path rOut = target.resolve("generated-sources/r");
    Path apk = target.resolve("resources.ap_");
    Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
    Path stamp = target.resolve("aar/inputs.txt");

    List<Path> inputs = new ArrayList<>(List.of(base.resolve("pom.xml"), manifest, linkJar));
    String self = System.getProperty("jdk.launcher.sourcefile");  // this file, when run as java X.java
    if (self != null) inputs.add(Path.of(self));
    inputs.addAll(mainAars);
    inputs.addAll(testAars);
    if (Files.isDirectory(appRes)) try (Stream<Path> s = Files.walk(appRes)) { s.filter(Files::isRegularFile).sorted().forEach(inputs::add); }
    StringBuilder fingerprint = new StringBuilder();
    for (Path p : inputs) fingerprint.append(p).append(' ').append(Files.size(p)).append(' ').append(Files.getLastModifiedTime(p)).append('\n');
    if (Files.exists(stamp) && Files.exists(apk) && Files.exists(config) && Files.readString(stamp).contentEquals(fingerprint)) {
      System.out.println("Android resources are up to date");
      return;
    }
    Files.deleteIfExists(stamp);
    deleteTree(resOut);
    deleteTree(rOut);
    Files.createDirectories(rOut);

    List<Path> libRes = new ArrayList<>();
    Set<String> libPackages = new TreeSet<>();
    for (Path aar : mainAars) {
      String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
      try (ZipFile zip = new ZipFile(aar.toFile())) {
        for (ZipEntry e : Collections.list(zip.entries())) {
          String n = e.getName();
          if (e.isDirectory()) continue;
          if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
            unjar(zip.getInputStream(e), target.resolve("classes"));
          } else if (n.startsWith("res/")) {
            Path out = resOut.resolve(name).resolve(n);
            Files.createDirectories(out.getParent());
            try (InputStream in = zip.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
          } else if (n.equals("R.txt") && e.getSize() != 0) {  // the library's code reads its own R
            ZipEntry m = zip.getEntry("AndroidManifest.xml");
            libPackages.add(firstMatch(PACKAGE, new String(zip.getInputStream(m).readAllBytes(), StandardCharsets.UTF_8)));
          }
        }
        if (Files.isDirectory(resOut.resolve(name).resolve("res"))) libRes.add(resOut.resolve(name).resolve("res"));
      }
    }
    for (Path aar : testAars) {
      try (ZipFile zip = new ZipFile(aar.toFile())) {
        for (ZipEntry e : Collections.list(zip.entries())) {
          String n = e.getName();
          if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) unjar(zip.getInputStream(e), target.resolve("test-classes"));
        }
      }
    }

    // aapt 1 reads neither <macro> nor <id>, takes no % in <dimen>, no format on an android: attr in a
    // declare-styleable, no attr named twice in one, and no @id/ to an id that a layout defines further down.
    Map<String, String> macros = new HashMap<>();
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    for (Path f : xmlFiles(libRes)) {
      if (!f.getParent().getFileName().toString().startsWith("values")) continue;
      Document doc = dbf.newDocumentBuilder().parse(f.toFile());
      boolean changed = false;
      for (Element el : children(doc.getDocumentElement())) {
        String tag = el.getTagName();
        if (tag.equals("macro")) {
          macros.put(el.getAttribute("name"), el.getTextContent().trim());
          el.getParentNode().removeChild(el);
          changed = true;
        } else if (tag.equals("id") || (tag.equals("dimen") && el.getTextContent().trim().endsWith("%"))) {
          Element item = doc.createElement("item");
          item.setAttribute("type", tag);
          item.setAttribute("name", el.getAttribute("name"));
          item.setTextContent(el.getTextContent());
          el.getParentNode().replaceChild(item, el);
          changed = true;
        } else if (tag.equals("declare-styleable")) {
          Set<String> seen = new HashSet<>();
          for (Element attr : children(el)) {
            String attrName = attr.getAttribute("name");
            if (!seen.add(attrName)) {
              el.removeChild(attr);
              changed = true;
            } else if (attrName.startsWith("android:") && attr.hasAttribute("format")) {
              attr.removeAttribute("format");
              changed = true;
            }
          }
        }
      }
      if (changed) TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(f.toFile()));
    }
    Pattern macroRef = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    for (Path f : xmlFiles(libRes)) {
      String text = Files.readString(f);
      String fixed = f.getParent().getFileName().toString().startsWith("layout") ? text.replace("\"@id/", "\"@+id/") : text;
      for (int i = 0; i < 5 && fixed.contains("@macro/"); i++) {  // a macro may name another
        fixed = macroRef.matcher(fixed).replaceAll(m -> Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
      }
      if (!fixed.equals(text)) Files.writeString(f, fixed);
    }

    // The app's resources come first: aapt lets the first -S that has a resource win.
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "-M", manifest.toString(), "-I", linkJar.toString(), "-J", rOut.toString(), "-F", apk.toString()));
    if (Files.isDirectory(appRes)) cmd.addAll(List.of("-S", appRes.toString()));
    for (Path r : libRes) cmd.addAll(List.of("-S", r.toString()));
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));

    // Library code reads its own R (androidx.appcompat.R$attr, ...). aapt --extra-packages would write a full
    // copy of the app's R for each (megabytes of source each); instead each library R's nested classes
    // extend the app's, and the JVM finds a static field through the superclass.
    String appPackage = firstMatch(PACKAGE, Files.readString(manifest));
    Path appR = rOut.resolve(appPackage.replace('.', '/')).resolve("R.java");
    String appRText = Files.readString(appR).replace("public static final class ", "public static class ");
    Files.writeString(appR, appRText);
    List<String> types = new ArrayList<>();
    Matcher t = Pattern.compile("public static class (\\w+) \\{").matcher(appRText);
    while (t.find()) types.add(t.group(1));
    libPackages.remove(appPackage);
    for (String pkg : libPackages) {
      StringBuilder r = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n  private R() {}\n");
      for (String type : types) r.append("  public static final class ").append(type).append(" extends ").append(appPackage).append(".R.").append(type).append(" {}\n");
      Path out = rOut.resolve(pkg.replace('.', '/')).resolve("R.java");
      Files.createDirectories(out.getParent());
      Files.writeString(out, r.append("}\n"));
    }

    Files.createDirectories(config.getParent());
    Files.writeString(config, "android_resource_apk=" + apk + "\n");  // all that Robolectric 4.18 needs in binary resource mode
    Files.writeString(stamp, fingerprint);
  }

  /** Links each source file that no exclude matches into the folder that the compilers read. */
  static void mirrorSources(Path src, Path out, String excludes) throws IOException {
    List<PathMatcher> matchers = Arrays.stream(excludes.split(",")).map(String::trim).filter(g -> !g.isEmpty())
        .map(g -> FileSystems.getDefault().getPathMatcher("glob:" + g)).collect(Collectors.toList());
    deleteTree(out);
    try (Stream<Path> s = Files.walk(src)) {
      for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
        Path rel = src.relativize(f);
        if (matchers.stream().anyMatch(m -> m.matches(rel))) continue;
        Files.createDirectories(out.resolve(rel).getParent());
        Files.createSymbolicLink(out.resolve(rel), f.toAbsolutePath());
      }
    }
  }

  static List<Path> paths(String list) {
    return Arrays.stream(list.split(File.pathSeparator)).filter(s -> s.endsWith(".aar")).map(Path::of).sorted().collect(Collectors.toList());
  }

  static List<Path> xmlFiles(List<Path> roots) throws IOException {
    List<Path> out = new ArrayList<>();
    for (Path root : roots) try (Stream<Path> s = Files.walk(root)) { s.filter(f -> f.toString().endsWith(".xml")).forEach(out::add); }
    return out;
  }

  static String firstMatch(Pattern p, String text) {
    Matcher m = p.matcher(text);
    if (!m.find()) throw new IllegalStateException("no " + p + " in " + text.substring(0, Math.min(200, text.length())));
    return m.group(1);
  }

  static List<Element> children(Element parent) {
    List<Element> out = new ArrayList<>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) out.add((Element) n);
    return out;
  }

  /** Unpacks a jar's classes and resources, leaving out what would change how javac or the JVM see the folder. */
  static void unjar(InputStream jar, Path dest) throws IOException {
    ZipInputStream zin = new ZipInputStream(jar);
    for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
      String n = e.getName();
      if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class") || n.startsWith("META-INF/versions/")) continue;
      Path out = dest.resolve(n).normalize();
      if (!out.startsWith(dest)) continue;
      Files.createDirectories(out.getParent());
      Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
    }
  }
}
