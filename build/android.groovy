// Build step run by gmavenplus in the initialize phase. Maven puts no AAR on a class path, so each
// resolved AAR is unzipped under target/aars and its classes.jar takes the AAR's place among the
// project's artifacts (same scope). Debian's aapt then compiles the manifest, src/main/res and the
// AARs' res folders into target/resources.ap_, writes the R classes (the app's and each AAR
// package's) to target/generated-sources/r, and Robolectric is told where they are through
// com/android/tools/test_config.properties on the test class path.
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
jarHandler.language = 'java'

def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def resDirs = [new File(project.basedir, 'src/main/res')]
def packages = []
project.artifacts.findAll { it.type == 'aar' }.each { aar ->
    def dir = new File(target, "aars/${aar.groupId}-${aar.artifactId}-${aar.version}")
    if (!new File(dir, 'AndroidManifest.xml').exists())
    {
        def zip = new java.util.zip.ZipFile(aar.file)
        zip.entries().findAll { !it.directory }.each { entry ->
            def file = new File(dir, entry.name)
            file.parentFile.mkdirs()
            file.bytes = zip.getInputStream(entry).bytes
        }
        zip.close()
    }
    aar.file = new File(dir, 'classes.jar')
    aar.artifactHandler = jarHandler
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0)
    {
        resDirs << res
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
}

def generated = new File(target, 'generated-sources/r')
generated.mkdirs()
def apk = new File(target, 'resources.ap_')
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest.path,
               '-I', project.properties['framework.res'], '-F', apk.path, '-J', generated.path]
resDirs.each { command += ['-S', it.path] }
if (packages)
{
    command += ['--extra-packages', packages.unique().join(':')]
}
def process = command.execute()
def output = new StringBuffer()
process.consumeProcessOutput(output, output)
if (process.waitFor() != 0)
{
    throw new IllegalStateException('aapt failed:\n' + output)
}

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest.absolutePath}\n" +
              "android_resource_apk=${apk.absolutePath}\n" +
              "android_custom_package=com.elritia.hockey2019\n"
