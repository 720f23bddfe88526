// Does for Maven what Gradle's Android plugin would do (run by gmavenplus in generate-sources):
//  1. resolves the Android libraries listed in the pom properties android.libs / android.test.libs,
//     pinning the highest version of each library in the graph (repeated until stable), with each library
//     pom's <dependencyManagement> entries as minimum versions;
//  2. unpacks each .aar under target/android-libs and adds its jars (and the plain .jar libraries) to the
//     project as system-scope dependencies;
//  3. builds resources.ap_ and R (app + one R per library package) with Debian's aapt;
//  4. writes BuildConfig, and Robolectric's test_config.properties and robolectric-deps.properties.
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.resolution.ArtifactRequest
import org.apache.maven.artifact.versioning.ComparableVersion
import org.apache.maven.model.Dependency
import org.apache.maven.model.Exclusion
import java.util.zip.ZipFile

def t0 = System.currentTimeMillis()
File base = project.basedir
File target = new File(project.build.directory)
File libsDir = new File(target, 'android-libs')
libsDir.mkdirs()
def system = session.container.lookup(RepositorySystem)
def repoSession = session.repositorySession
def repos = project.remoteProjectRepositories

def parseList = { String s -> (s ?: '').split(/\s+/).findAll { it } as List }
List<String> libs = parseList(project.properties['android.libs'])
List<String> testLibs = parseList(project.properties['android.test.libs'])
def newer = { String a, String b -> new ComparableVersion(a).compareTo(new ComparableVersion(b)) > 0 }
def exact = { String v -> def m = v =~ /^\[([^,\]]+)\]$/; m ? m[0][1] : v }

def projDeps = project.dependencies.findAll { it.scope != 'system' }.collect { d ->
  new org.eclipse.aether.graph.Dependency(new DefaultArtifact(d.groupId, d.artifactId, d.classifier ?: '',
      d.type == 'aar' ? 'aar' : 'jar', d.version), d.scope ?: 'compile')
}

// ---------------------------------------------------------------- 1. resolve (cached)
File cache = new File(libsDir, 'resolved.txt')
// the project's own dependencyManagement (BOMs: Kotlin, coroutines) gives minimum versions too
List<List<String>> projManaged = (project.dependencyManagement?.dependencies ?: []).findAll { it.version }.collect {
  [it.groupId, it.artifactId, it.version]
}
String cacheKey = (libs + ['--'] + testLibs + ['--'] + projDeps.collect { it.toString() } +
    [new File(base, 'build/android-libs.groovy').text.hashCode().toString()]).join(' ')
List<Map> entries = []
if (cache.isFile() && cache.readLines()[0] == cacheKey) {
  cache.readLines().drop(1).each { line ->
    def p = line.split('\t')
    entries << [g: p[0], a: p[1], v: p[2], packaging: p[3], file: new File(p[4]), test: p[5] == 'test']
  }
  log.info("android-libs: ${entries.size()} libraries (cached resolution)")
} else {
  def rawSession = new DefaultRepositorySystemSession(repoSession)
  rawSession.dependencyGraphTransformer = null
  Map<String, Map> pomCache = [:]
  def pomInfo = { String g, String a, String v ->
    pomCache.computeIfAbsent("$g:$a:$v".toString()) {
      def res
      try {
        res = system.resolveArtifact(repoSession, new ArtifactRequest(new DefaultArtifact(g, a, 'pom', v), repos, null))
      } catch (e) {
        log.warn("android-libs: no pom for $g:$a:$v")
        return [packaging: 'missing', managed: []]
      }
      def xml = new groovy.xml.XmlSlurper().parse(res.artifact.file)
      def managed = xml.dependencyManagement.dependencies.dependency.collect {
        [it.groupId.text().trim(), it.artifactId.text().trim(), exact(it.version.text().trim())]
      }.findAll { it[2] && !it[2].contains('$') && !it[2].contains(',') && !it[2].contains('[') && !it[2].contains('(') }
      [packaging: xml.packaging.text().trim() ?: 'jar', managed: managed]
    }
  }
  Map<String, String> pins = [:]
  def graph = null
  for (int round = 0; round < 20; round++) {
    def rootDep = { String s ->
      def p = s.split(':')
      String ga = "${p[0]}:${p[1]}"
      new org.eclipse.aether.graph.Dependency(new DefaultArtifact(p[0], p[1], '', 'jar', pins[ga] ?: p[2]), 'compile')
    }
    def req = new CollectRequest()
    req.repositories = repos
    (libs + testLibs).each { req.addDependency(rootDep(it)) }
    projDeps.each { req.addDependency(it) }
    pins.each { ga, v ->
      def p = ga.split(':')
      req.addManagedDependency(new org.eclipse.aether.graph.Dependency(new DefaultArtifact(p[0], p[1], '', 'jar', v), null))
    }
    graph = system.collectDependencies(rawSession, req).root
    Map<String, String> seen = [:]
    Set visited = Collections.newSetFromMap(new IdentityHashMap())
    def walk
    walk = { node ->
      if (!visited.add(node)) return
      def art = node.artifact
      if (art != null) {
        String ga = "${art.groupId}:${art.artifactId}"
        if (!seen[ga] || newer(art.version, seen[ga])) seen[ga] = art.version
      }
      node.children.each { walk(it) }
    }
    graph.children.each { walk(it) }
    Map<String, String> next = new TreeMap(seen)
    projManaged.each { m ->
      [m[1], m[1] + '-android'].each { aid ->
        String mga = "${m[0]}:${aid}"
        if (next.containsKey(mga) && newer(m[2], next[mga])) next[mga] = m[2]
      }
    }
    seen.each { ga, v ->
      def p = ga.split(':')
      pomInfo(p[0], p[1], v).managed.each { m ->
        [m[1], m[1] + '-android'].each { aid ->
          String mga = "${m[0]}:${aid}"
          if (next.containsKey(mga) && newer(m[2], next[mga])) next[mga] = m[2]
        }
      }
    }
    if (next == pins) break
    pins = next
    if (round == 19) log.warn('android-libs: versions did not settle')
  }
  // which libraries come from which roots; edges for the order
  Map<String, Set<String>> edges = [:].withDefault { new LinkedHashSet() }
  def reach = { List rootNodes ->
    Set<String> out = new LinkedHashSet()
    Set vis = Collections.newSetFromMap(new IdentityHashMap())
    def w
    w = { node ->
      if (!vis.add(node)) return
      String ga = "${node.artifact.groupId}:${node.artifact.artifactId}"
      out << ga
      node.children.each { c -> edges[ga] << "${c.artifact.groupId}:${c.artifact.artifactId}".toString(); w(c) }
    }
    rootNodes.each { w(it) }
    out
  }
  def kids = graph.children
  int nMain = libs.size(), nTest = testLibs.size()
  Set<String> mainSet = reach(kids.subList(0, nMain))
  Set<String> testSet = reach(kids.subList(nMain, nMain + nTest))
  Set<String> projSet = new HashSet()
  Set<String> projAar = new HashSet()
  Set vis2 = Collections.newSetFromMap(new IdentityHashMap())
  def w2
  w2 = { node ->
    if (!vis2.add(node)) return
    String ga = "${node.artifact.groupId}:${node.artifact.artifactId}"
    if (node.artifact.extension == 'aar') projAar << ga else projSet << ga
    node.children.each { w2(it) }
  }
  kids.subList(nMain + nTest, kids.size()).each { w2(it) }
  // order: dependents before their dependencies (reverse post-order)
  List<String> post = []
  Set<String> done = new HashSet()
  def dfs
  dfs = { String ga -> if (!done.add(ga)) return; edges[ga].each { dfs(it) }; post << ga }
  kids.each { dfs("${it.artifact.groupId}:${it.artifact.artifactId}".toString()) }
  // .aar dependencies of the project's own (test) dependencies, e.g. Robolectric's androidx.test:monitor,
  // reach Maven's classpath only as .aar files: their jars are added here too
  List<String> order = post.reverse().findAll { (it in mainSet || it in testSet || it in projAar) && !(it in projSet) }
  Set<String> ordered = new HashSet(order)
  order = order.findAll { ga -> !(ga.endsWith('-jvm') && ordered.contains(ga[0..-5] + '-android')) }
  order.each { ga ->
    def p = ga.split(':')
    String v = pins[ga]
    String packaging = pomInfo(p[0], p[1], v).packaging
    if (packaging == 'pom' || packaging == 'missing') return
    String ext = packaging == 'aar' ? 'aar' : 'jar'
    try {
      def res = system.resolveArtifact(repoSession, new ArtifactRequest(new DefaultArtifact(p[0], p[1], '', ext, v), repos, null))
      entries << [g: p[0], a: p[1], v: v, packaging: ext, file: res.artifact.file, test: !(ga in mainSet)]
    } catch (e) {
      log.warn("android-libs: skipping $ga:$v ($ext): ${e.message}")
    }
  }
  cache.text = ([cacheKey] + entries.collect { [it.g, it.a, it.v, it.packaging, it.file.absolutePath, it.test ? 'test' : 'main'].join('\t') }).join('\n') + '\n'
  log.info("android-libs: resolved ${entries.size()} libraries in ${System.currentTimeMillis() - t0} ms")
}

// ---------------------------------------------------------------- 2. unpack, add as dependencies
List<File> resDirs = []
List<Map> aars = []
entries.each { e ->
  List<File> jars = []
  if (e.packaging == 'aar') {
    File dir = new File(libsDir, "${e.g}/${e.a}-${e.v}")
    File marker = new File(dir, '.unpacked')
    if (!marker.isFile()) {
      dir.deleteDir(); dir.mkdirs()
      new ZipFile(e.file).withCloseable { zip ->
        zip.entries().each { ze ->
          File out = new File(dir, ze.name)
          if (!out.canonicalPath.startsWith(dir.canonicalPath)) return
          if (ze.isDirectory()) { out.mkdirs(); return }
          out.parentFile.mkdirs()
          zip.getInputStream(ze).withCloseable { ins -> out.withOutputStream { it << ins } }
        }
      }
      // aapt v1 does not know aapt2's <id name="..."/> in values files
      File res = new File(dir, 'res')
      if (res.isDirectory()) {
        res.eachDir { d ->
          if (!d.name.startsWith('values')) return
          d.eachFileMatch(~/.*\.xml/) { f ->
            String txt = f.getText('UTF-8')
            String fixed = txt.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                              .replaceAll(/<id\s+name="([^"]+)"\s*>\s*<\/id>/, '<item type="id" name="$1"/>')
            if (fixed != txt) f.setText(fixed, 'UTF-8')
          }
        }
      }
      marker.text = 'ok'
    }
    File classes = new File(dir, 'classes.jar')
    if (classes.isFile()) jars << classes
    File libDir = new File(dir, 'libs')
    if (libDir.isDirectory()) libDir.eachFileMatch(~/.*\.jar/) { jars << it }
    File res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) resDirs << res
    aars << [e: e, dir: dir]
  } else {
    jars << e.file
  }
  jars.eachWithIndex { File jar, int i ->
    def d = new Dependency()
    d.groupId = e.g
    d.artifactId = i == 0 ? e.a : "${e.a}--${jar.name - '.jar'}"
    d.version = e.v
    d.type = 'jar'
    d.scope = 'system'
    d.systemPath = jar.absolutePath
    def ex = new Exclusion(); ex.groupId = '*'; ex.artifactId = '*'
    d.addExclusion(ex)
    project.dependencies.add(d)
  }
}
project.dependencyArtifacts = null   // the next mojo re-resolves the grown list

// ---------------------------------------------------------------- 3. aapt: resources.ap_, R
File genR = new File(target, 'generated-sources/r')
File aaptOut = new File(target, 'android')
aaptOut.mkdirs()
File apk = new File(aaptOut, 'resources.ap_')
File manifest = new File(base, 'src/main/AndroidManifest.xml')
File appRes = new File(base, 'src/main/res')
File assets = new File(base, 'src/main/assets')
def run = { List<String> cmd ->
  def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
  String out = proc.inputStream.getText('UTF-8')
  int rc = proc.waitFor()
  def lines = out.readLines().findAll { !it.contains('entry count inconsistent') && it.trim() }
  if (rc != 0) {
    lines.each { log.error(it) }
    throw new RuntimeException("failed (exit $rc): ${cmd.take(3).join(' ')} ...")
  }
  lines.take(20).each { log.debug(it) }
}
// test manifest = the app's manifest + the <application> entries of the test-only libraries (as Gradle's
// merged manifest for unit tests has: ui-test-manifest's ComponentActivity for createComposeRule()).
// Robolectric reads the manifest compiled into resources.ap_, so aapt is given this one.
String testEntries = aars.findAll { it.e.test }.collect { a ->
  File m = new File(a.dir, 'AndroidManifest.xml')
  def mm = m.isFile() ? (m.getText('UTF-8') =~ /(?s)<application(?:\s[^>]*)?(?<!\/)>(.*?)<\/application>/) : null
  mm ? mm[0][1].replace('${applicationId}', 'dev.cyvinex.salahtime') : ''
}.join('\n')
File testManifest = new File(aaptOut, 'test-manifest/AndroidManifest.xml')   // aapt wants this file name
testManifest.parentFile.mkdirs()
String mainManifest = manifest.getText('UTF-8')
int close = mainManifest.lastIndexOf('</application>')
testManifest.setText(close < 0 ? mainManifest : mainManifest.substring(0, close) + testEntries + '\n    ' + mainManifest.substring(close), 'UTF-8')
long newestInput = [manifest, cache, new File(base, 'build/android-libs.groovy')].collect { it.lastModified() }.max()
if (appRes.isDirectory()) appRes.eachFileRecurse { newestInput = Math.max(newestInput, it.lastModified()) }
File rTxt = new File(aaptOut, 'R.txt')
boolean upToDate = apk.isFile() && rTxt.isFile() && apk.lastModified() > newestInput &&
    new File(genR, 'dev/cyvinex/salahtime/R.java').isFile()
if (!upToDate) {
  // android:lStar (API 31) is missing from Debian's Android 10 framework-res.apk
  File shim = new File(aaptOut, 'shim')
  new File(shim, 'res/values').mkdirs()
  new File(shim, 'AndroidManifest.xml').text = '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n'
  new File(shim, 'res/values/lstar.xml').text = '<resources>\n  <attr name="lStar" format="float"/>\n  <public type="attr" name="lStar" id="0x01010647"/>\n</resources>\n'
  File shimApk = new File(aaptOut, 'android-shim.apk')
  run(['aapt', 'package', '-f', '-x', '-M', new File(shim, 'AndroidManifest.xml').path, '-S', new File(shim, 'res').path, '-F', shimApk.path])

  genR.deleteDir(); genR.mkdirs()
  List<String> cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-crunch',
      '-M', testManifest.path, '-I', '/usr/share/android-framework-res/framework-res.apk', '-I', shimApk.path,
      '-J', genR.path, '-F', apk.path, '--output-text-symbols', aaptOut.path]
  if (appRes.isDirectory()) cmd += ['-S', appRes.path]
  resDirs.each { cmd += ['-S', it.path] }
  if (assets.isDirectory()) cmd += ['-A', assets.path]
  run(cmd)

  // one R per library package, with the app's ids
  Map<String, String> appSyms = [:]
  rTxt.eachLine { line ->
    def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
    if (m) appSyms["${m[0][2]} ${m[0][3]}".toString()] = m[0][4]
  }
  Map<String, Map<String, Map<String, String>>> byPkg = [:].withDefault { new TreeMap().withDefault { new TreeMap() } }
  aars.each { a ->
    File man = new File(a.dir, 'AndroidManifest.xml')
    File libR = new File(a.dir, 'R.txt')
    if (!man.isFile() || !libR.isFile() || libR.length() == 0) return
    def pm = man.getText('UTF-8') =~ /package\s*=\s*"([^"]+)"/
    if (!pm) return
    String pkg = pm[0][1]
    if (pkg == 'dev.cyvinex.salahtime') return
    libR.eachLine { line ->
      def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) /
      if (!m) return
      String key = "${m[0][2]} ${m[0][3]}"
      String v = appSyms[key]
      if (v == null) return
      byPkg[pkg][m[0][2]][m[0][3]] = (m[0][1] == 'int[]' ? 'int[]|' : 'int|') + v
    }
  }
  byPkg.each { pkg, types ->
    File f = new File(genR, pkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    f.withWriter('UTF-8') { w ->
      w << "/* Generated by build/android-libs.groovy from the library's R.txt with the app's ids. */\n"
      w << "package ${pkg};\n\npublic final class R {\n"
      types.each { type, syms ->
        w << "  public static final class ${type} {\n"
        syms.each { name, tv ->
          def (jt, v) = tv.split(/\|/, 2)
          w << "    public static final ${jt} ${name} = ${v};\n"
        }
        w << "  }\n"
      }
      w << "}\n"
    }
  }
  log.info("android-libs: aapt: ${resDirs.size()} library res dirs, ${byPkg.size()} library R classes")
}
project.addCompileSourceRoot(genR.path)

// ---------------------------------------------------------------- 4. BuildConfig, Robolectric config
def jstr = { String s -> '"' + (s ?: '').replace('\\', '\\\\').replace('"', '\\"') + '"' }
File bc = new File(genR, 'dev/cyvinex/salahtime/BuildConfig.java')
bc.parentFile.mkdirs()
bc.setText("""/* Generated by build/android-libs.groovy from pom.xml properties. */
package dev.cyvinex.salahtime;

public final class BuildConfig {
  /** Base URL of the app's API, ending in '/'. The system property salahtime.apiBaseUrl overrides it. */
  public static final String API_BASE_URL = withSlash(System.getProperty("salahtime.apiBaseUrl", ${jstr(project.properties['app.apiBaseUrl'])}));
  public static final String GOOGLE_WEB_CLIENT_ID = ${jstr(project.properties['app.googleWebClientId'])};

  private static String withSlash(String url) {
    return url.endsWith("/") ? url : url + "/";
  }

  private BuildConfig() {}
}
""", 'UTF-8')

File testClasses = new File(project.build.testOutputDirectory)
File tc = new File(testClasses, 'com/android/tools/test_config.properties')
tc.parentFile.mkdirs()
def tcp = new Properties()
tcp['android_resource_apk'] = apk.absolutePath
tcp['android_merged_manifest'] = testManifest.absolutePath
tcp['android_custom_package'] = 'dev.cyvinex.salahtime'
if (assets.isDirectory()) tcp['android_merged_assets'] = assets.absolutePath
tc.withWriter('UTF-8') { tcp.store(it, null) }

String allVersion = project.properties['android.all.version']
def allJar = project.artifacts.find { it.groupId == 'org.robolectric' && it.artifactId == 'android-all' }?.file
if (allJar == null) {
  allJar = system.resolveArtifact(repoSession, new ArtifactRequest(
      new DefaultArtifact('org.robolectric', 'android-all', '', 'jar', allVersion), repos, null)).artifact.file
}
def deps = new Properties()
deps["org.robolectric:android-all:${allVersion}".toString()] = allJar.absolutePath
new File(testClasses, 'robolectric-deps.properties').withWriter('UTF-8') { deps.store(it, null) }

log.info("android-libs: done in ${System.currentTimeMillis() - t0} ms")
