// Resource step of the Maven build (gmavenplus, generate-sources):
// jetifies the support-library era packages, unzips every AAR's classes onto the class path,
// mends what Debian's aapt v1 rejects in their resources, runs aapt to make R and the resource
// APK, and writes the config that points Robolectric at them.
import com.android.tools.build.jetifier.core.config.ConfigParser
import com.android.tools.build.jetifier.processor.FileMapping
import com.android.tools.build.jetifier.processor.Processor
import java.util.zip.ZipFile

File base = project.basedir
File target = new File(project.build.directory)
File classes = new File(project.build.outputDirectory)
File testClasses = new File(project.build.testOutputDirectory)
File manifest = new File(base, 'src/main/AndroidManifest.xml')
File appRes = new File(base, 'src/main/res')
File rDir = new File(target, 'generated-sources/r')
File apk = new File(target, 'resources.ap_')

// Skipped when nothing it reads has changed since the last run.
long newest = [new File(base, 'pom.xml'), new File(base, 'build/resources.groovy'), manifest, *appRes.listFiles()]
        .collect { f -> f.isDirectory() ? (f.listFiles().collect { it.lastModified() } + [f.lastModified()]).max() : f.lastModified() }.max()
if (apk.exists() && apk.lastModified() > newest && rDir.exists()) {
    log.info('Android resources up to date')
    return
}

// 1. Jetify: support-library names become androidx names, in classes and in layout XML.
File support = new File(target, 'support')
File jetified = new File(target, 'jetified')
jetified.mkdirs()
def config = ConfigParser.INSTANCE.loadDefaultConfig()
def processor = Processor.getField('Companion').get(null).createProcessor3(config, false, false, true, false, false, null)
processor.transform2(support.listFiles().collect { new FileMapping(it, new File(jetified, it.name)) } as Set, true, false)

def unzip = { File zip, File into, Closure<Boolean> wanted ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().findAll { !it.directory && wanted(it.name) }.each { e ->
            File out = new File(into, e.name)
            out.parentFile.mkdirs()
            out.withOutputStream { os -> z.getInputStream(e).withCloseable { os << it } }
        }
    }
}
def unjar = { File jar, File into -> unzip(jar, into) { !it.endsWith('module-info.class') } }

// 2. Every AAR: classes onto the class path (androidx.test ones onto the test class path only),
// resources and R.txt kept for aapt.
File exploded = new File(target, 'aar-exploded')
exploded.deleteDir()
def packages = []
def resDirs = []
def ids = new TreeSet<String>()
File assets = new File(target, 'aar-assets')
def aars = (new File(target, 'aar').listFiles() + jetified.listFiles()).findAll { it.name.endsWith('.aar') }
aars.sort { it.name }.each { aar ->
    File dir = new File(exploded, aar.name - '.aar')
    unzip(aar, dir) { true }
    File into = aar.name.startsWith('androidx.test') ? testClasses : classes
    File jar = new File(dir, 'classes.jar')
    if (jar.exists()) unjar(jar, into)
    new File(dir, 'libs').listFiles()?.each { unjar(it, into) }
    String pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    // R is made only for the packages whose classes read it.
    if (jar.exists() && new ZipFile(jar).withCloseable { z ->
        String ref = pkg.replace('.', '/') + '/R$'
        z.entries().any { it.name.endsWith('.class') && new String(z.getInputStream(it).bytes, 'ISO-8859-1').contains(ref) }
    }) packages << pkg
    File res = new File(dir, 'res')
    if (res.exists()) {
        resDirs << res
        res.eachFileRecurse { f ->
            if (!f.name.endsWith('.xml')) return
            String text = f.getText('UTF-8')
            // aapt v1 knows neither the <id name=""/> shorthand nor API 31's android:lStar.
            String fixed = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                    .readLines().findAll { !it.contains('name="android:lStar"') }.join('\n')
            if (fixed != text) f.setText(fixed, 'UTF-8')
        }
    }
    File rTxt = new File(dir, 'R.txt')
    if (rTxt.exists()) rTxt.eachLine { line -> def m = line =~ /^int id (\S+) /; if (m) ids << m[0][1] }
    File aarAssets = new File(dir, 'assets')
    if (aarAssets.exists()) aarAssets.eachFileRecurse { f ->
        if (f.file) { File out = new File(assets, aarAssets.toPath().relativize(f.toPath()).toString()); out.parentFile.mkdirs(); out.bytes = f.bytes }
    }
}
jetified.listFiles().findAll { it.name.endsWith('.jar') }.each { unjar(it, classes) }

// 3. Layouts in the libraries name ids before they declare them: declare every one up front.
File idsRes = new File(target, 'aar-ids/res')
new File(idsRes, 'values').mkdirs()
new File(idsRes, 'values/ids.xml').setText('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n'
        + ids.collect { "    <item type=\"id\" name=\"$it\"/>" }.join('\n') + '\n</resources>\n', 'UTF-8')

// 4. aapt v1: R for the app and each library package, and the resource APK Robolectric reads.
rDir.deleteDir()
rDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest.path, '-I', project.properties['android.framework.res'],
           '-J', rDir.path, '-F', apk.path, '--extra-packages', packages.unique().join(':'),
           '-S', appRes.path, '-S', idsRes.path] + resDirs.collectMany { ['-S', it.path] }
if (assets.exists()) cmd += ['-A', assets.path]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.eachLine { }
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n" + err)

// androidx.core reads ColorStateListItem_android_lStar on SDK >= 31; it is the same index as lStar.
rDir.eachFileRecurse { f ->
    if (f.name != 'R.java') return
    String text = f.text
    def m = text =~ /public static final int ColorStateListItem_lStar\s*=\s*(\d+);/
    if (m) f.text = text.replace(m[0][0], m[0][0] + "\n        public static final int ColorStateListItem_android_lStar = ${m[0][1]};")
}

// 5. Robolectric's binary resource mode.
File testConfig = new File(testClasses, 'com/android/tools/test_config.properties')
testConfig.parentFile.mkdirs()
testConfig.text = "android_merged_manifest=${manifest.absolutePath}\n" +
        "android_resource_apk=${apk.absolutePath}\n" +
        "android_custom_package=com.mirario.chromecastjwtv\n"
