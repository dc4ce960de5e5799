package io.miraria.ext.proc.aws;

import io.miraria.app.ext.ProcessControlProvider;
import io.miraria.app.process.ShellControl;
import io.miraria.app.storage.DataStorage;
import io.miraria.app.storage.DataStoreEntry;
import io.miraria.app.util.LicenseProvider;
import io.miraria.core.FileKind;
import io.miraria.core.FilePath;
import io.miraria.core.InPlaceSecretValue;
import io.miraria.ext.proc.Host;
import io.miraria.ext.proc.Sshd;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * AWS profiles, EC2 and S3. S3 is served by s3rver (npm) on loopback for the real aws CLI; EC2 and SSM by
 * stubs/bin/aws, which gives instance i-1 the address of the test's sshd. The jobs run through the start in its own
 * JVM as the test's user, whose login profile puts stubs/bin and the real aws CLI on PATH.
 */
class AwsTest {

    static Path dir;
    static Path home;
    static Path data;
    static Process s3rver;
    static int s3Port;
    static Sshd sshd;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("aws");
        home = dir.resolve("home");
        data = dir.resolve("data");
        Files.createDirectories(home.resolve(".aws"));
        // The socket is closed straight away and its free port is reused for s3rver, whose address
        // the config below needs before s3rver starts.
        try (var socket = new ServerSocket(0)) {
            s3Port = socket.getLocalPort();
        }
        // default and other point at s3rver. mfa has an MFA serial and a duration but no endpoint.
        // noregion has no region at all.
        Files.writeString(home.resolve(".aws/config"), """
                [default]
                region = eu-west-1
                endpoint_url = http://127.0.0.1:%d

                [profile other]
                region = eu-west-3
                endpoint_url = http://127.0.0.1:%d

                [profile mfa]
                region = us-east-2
                mfa_serial = arn:aws:iam::1:mfa/me
                duration_seconds = 900

                [profile noregion]
                output = json
                """.formatted(s3Port, s3Port));
        // Only default and other have keys, and they are the keys s3rver is started to accept.
        Files.writeString(home.resolve(".aws/credentials"), """
                [default]
                aws_access_key_id = S3RVER
                aws_secret_access_key = S3RVER

                [other]
                aws_access_key_id = S3RVER
                aws_secret_access_key = S3RVER
                """);
        var stubs = Path.of("stubs/bin").toAbsolutePath();
        // The real CLI is the first PATH directory, other than stubs/bin, that holds an executable
        // aws.
        var realAws = Stream.of(System.getenv("PATH").split(":"))
                .map(Path::of)
                .filter(p -> !p.toAbsolutePath().equals(stubs) && Files.isExecutable(p.resolve("aws")))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("The aws CLI is not installed"));
        // stubs/bin comes before the real CLI's directory, so its aws is found first on the jobs'
        // PATH.
        Files.writeString(home.resolve(".profile"), "export PATH=\"" + stubs + ":" + realAws + ":$PATH\"\n");
        // demo is the bucket most tests use; fresh stays empty for the quick-connect test.
        s3rver = new ProcessBuilder("s3rver", "-d", dir.resolve("s3").toString(), "-a", "127.0.0.1",
                        "-p", String.valueOf(s3Port), "--configure-bucket", "demo", "--configure-bucket", "fresh", "--silent")
                .redirectErrorStream(true)
                .redirectOutput(dir.resolve("s3rver.log").toFile())
                .start();
        // Up to 200 tries 50 ms apart, about 10 seconds, for s3rver to accept connections.
        for (int i = 0; ; i++) {
            try (var s = new Socket("127.0.0.1", s3Port)) {
                break;
            } catch (Exception e) {
                assertTrue(i < 200, "s3rver did not start");
                Thread.sleep(50);
            }
        }
        sshd = new Sshd();
        // The stub reads the instances from this file; i-1 gets the address and port of this
        // test's sshd.
        var state = Path.of(System.getenv().getOrDefault("TMPDIR", "/tmp"), "miraria-aws", "instances.json");
        Files.createDirectories(state.getParent());
        Files.writeString(state, """
                {"i-1": {"name": "web", "type": "t3.micro", "address": "127.0.0.1", "port": %d, "state": "running"}}
                """.formatted(sshd.getPort()));
        // The scan of local must find the AWS install first; the profile is refreshed before its
        // groups, so the groups exist when they are refreshed.
        var scan = run("refresh", "local");
        assertTrue(scan.contains("AWS connections\tawsInstall"), scan);
        run("refresh", "default");
        run("refresh", "S3 buckets");
        run("refresh", "EC2 instances");
    }

    @AfterAll
    static void stop() throws Exception {
        sshd.close();
        s3rver.destroy();
        s3rver.waitFor();
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order puts every file before its directory, so each directory is empty when
            // it is deleted.
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /** What a start as the test's user printed; a failure of the command is thrown with its output. */
    static String run(String... args) throws Exception {
        return runMain("io.miraria.app.HostMain", args);
    }

    /** The start's part, then a command in the shell of the entry NAME opened behind its licence check. */
    public static final class BehindCheck {
        /**
         * runMain passes "--data" and its path first, so args are: "--data", data path, entry
         * name, command.
         */
        public static void main(String[] args) throws Exception {
            var host = new io.miraria.app.HostMain(Path.of(args[1]), System.out);
            host.init();
            var store = (io.miraria.app.ext.ShellStore) host.entry(args[2]).getStore();
            try (var sc = store.standaloneControl().start()) {
                System.out.println(sc.command(args[3]).readStdoutOrThrow());
            }
            // halt ends the JVM at once with status 0, which runTyped requires, without waiting
            // for shutdown hooks or running threads.
            Runtime.getRuntime().halt(0);
        }
    }

    /** MAIN in its own JVM on the test's data; arguments starting with -D are JVM options. */
    static String runMain(String main, String... args) throws Exception {
        return runTyped(main, "", args);
    }

    /** The same with INPUT typed in. */
    static String runTyped(String main, String input, String... args) throws Exception {
        // user.home and HOME both point at the test's home, so the child finds the .aws files and
        // .profile written above.
        var command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-opens", "java.base/java.io=ALL-UNNAMED", "-Duser.home=" + home));
        // -D arguments go before -cp as JVM options; the rest follow "--data". For example,
        // ("-Dx=1", "menu", "e") gives java ... -Dx=1 -cp ... MAIN --data DATA menu e.
        Stream.of(args).filter(a -> a.startsWith("-D")).forEach(command::add);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), main, "--data", data.toString()));
        Stream.of(args).filter(a -> !a.startsWith("-D")).forEach(command::add);
        var pb = new ProcessBuilder(command).redirectErrorStream(true);
        pb.environment().put("HOME", home.toString());
        var p = pb.start();
        // Closing the stream after the input gives the child end of input; with "" the stream is
        // just closed.
        try (var in = p.getOutputStream()) {
            in.write(input.getBytes());
        }
        // The output is read to its end before waitFor; strip drops the trailing newline so
        // endsWith checks match.
        var out = new String(p.getInputStream().readAllBytes()).strip();
        if (p.waitFor() != 0) {
            // A nonzero exit is thrown with the whole output as its message, which the refusal
            // tests search.
            throw new IllegalStateException(out);
        }
        return out;
    }

    /** An editor program that runs SCRIPT on the file it opens. */
    static Path editor(String script) throws Exception {
        var editor = Files.createTempFile("editor", ".sh");
        Files.writeString(editor, "#!/bin/sh\n" + script + "\n");
        // The shebang and the execute bit let it be run directly as the editor.
        editor.toFile().setExecutable(true);
        return editor;
    }

    /** The real aws CLI's listing of the bucket, outside the code under test. */
    static String s3ls(String path) throws Exception {
        var pb = new ProcessBuilder("aws", "s3", "ls", "--recursive", "s3://demo" + path).redirectErrorStream(true);
        // The files are named explicitly, so the listing uses the test's config, where the default
        // profile points at s3rver.
        pb.environment().put("AWS_CONFIG_FILE", home.resolve(".aws/config").toString());
        pb.environment().put("AWS_SHARED_CREDENTIALS_FILE", home.resolve(".aws/credentials").toString());
        var p = pb.start();
        var out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    /** A shell with the AWS CLI environment of the test's profile. */
    static ShellControl profileShell(String profile) {
        Host.get();
        var sc = ProcessControlProvider.get().createLocalProcessControl(true);
        sc.onInit(c -> {
            // stubs/bin is put first, as in the login profile, so the stub answers the EC2 and SSM
            // calls.
            c.view().setEnvironmentVariable("PATH", Path.of("stubs/bin").toAbsolutePath() + ":" + System.getenv("PATH"));
            c.view().setEnvironmentVariable("AWS_PROFILE", profile);
            c.view().setEnvironmentVariable("AWS_CONFIG_FILE", home.resolve(".aws/config").toString());
            c.view().setEnvironmentVariable("AWS_SHARED_CREDENTIALS_FILE", home.resolve(".aws/credentials").toString());
        });
        return sc;
    }

    static String genericJson(String keyId, String secret) {
        // The store JSON holds the secret Base64-encoded from UTF-8; for example "ab" becomes
        // "YWI=".
        var key = Base64.getEncoder().encodeToString(secret.getBytes(StandardCharsets.UTF_8));
        // The address carries host, port and bucket, and the port is also given on its own.
        return "{\"type\":\"genericS3Bucket\",\"address\":\"127.0.0.1:" + s3Port + "/demo\",\"port\":" + s3Port
                + ",\"https\":false,\"accessKeyId\":\"" + keyId + "\",\"secretAccessKey\":{\"value\":\"" + key + "\"}}";
    }

    static String instanceJson() {
        // replace only takes effect if sshd's JSON holds exactly this text; it turns the ssh store
        // into instance i-1 under "EC2 instances".
        return sshd.storeJson().replace("\"type\":\"ssh\",\"proxy\":\"local\",\"host\":\"127.0.0.1\",",
                "\"type\":\"awsEc2Instance\",\"parent\":\"EC2 instances\",\"instanceId\":\"i-1\",\"useSsm\":false,"
                        + "\"gateway\":\"local\",");
    }

    @Test
    void scanListsProfilesAndAProfileItsInstancesAndBuckets() throws Exception {
        var list = run("list");
        assertTrue(list.contains("default\tawsProfile"), list);
        assertTrue(list.contains("mfa\tawsProfile"), list);
        assertTrue(list.contains("EC2 instances\tawsEc2Group"), list);
        assertTrue(list.contains("S3 buckets\tawsS3Group"), list);
        assertTrue(list.contains("demo\tawsS3Bucket"), list);
        assertTrue(list.contains("web\tawsEc2Instance"), list);
        // Listed again, the children are the same entries.
        assertEquals("", run("refresh", "S3 buckets"));
    }

    @Test
    void profilesAreReadFromConfigureListAndTheConfigFile() throws Exception {
        // Both the pretty-printed and the compact form of the name field are accepted.
        var text = Files.readString(Files.list(data.resolve("connections"))
                .filter(f -> f.toString().endsWith(".json"))
                .filter(f -> {
                    try {
                        return Files.readString(f).contains("\"name\" : \"mfa\"") || Files.readString(f).contains("\"name\":\"mfa\"");
                    } catch (Exception e) {
                        return false;
                    }
                })
                .findFirst()
                .orElseThrow());
        assertTrue(text.contains("us-east-2") && text.contains("900"), text);
        var all = String.join("\n", Files.list(data.resolve("connections")).map(f -> {
            try {
                return Files.readString(f);
            } catch (Exception e) {
                return "";
            }
        }).toList());
        // A profile without MFA takes its region from `aws configure list`, whose columns are aligned with spaces.
        assertTrue(all.contains("eu-west-1"), all);
        // A profile without a region is listed as "<not set>" there, which gives no region.
        assertTrue(all.contains("noregion"), all);
        // The "<not set>" placeholder must not be stored as a region.
        assertFalse(all.contains("<not"), all);
        // An MFA profile lists no children (no credential request on refresh).
        assertEquals("", run("refresh", "mfa"));
    }

    @Test
    void onlyTheOldestProfileWithChildrenIsFreeWithoutTheAwsFeature() {
        Host.get();
        var storage = DataStorage.get();
        var install = storage.addStoreEntryIfNotPresent(
                DataStoreEntry.createNew("rule install", AwsInstallStore.builder().build()));
        var profiles = new ArrayList<AwsProfileStore>();
        for (var name : List.of("rule-newer", "rule-older", "rule-childless")) {
            var profile = AwsProfileStore.builder().install(install.ref()).name(name).sourceFromFile(true)
                    .region("eu-west-1").build();
            var entry = storage.addStoreEntryIfNotPresent(DataStoreEntry.createNew(name, profile));
            // rule-older is dated 60 seconds earlier, which makes it the oldest profile.
            entry.setLastModified(Instant.now().minusSeconds(name.equals("rule-older") ? 60 : 0));
            // rule-childless gets no bucket group, so it has no children.
            if (!name.equals("rule-childless")) {
                storage.addStoreEntryIfNotPresent(DataStoreEntry.createNew(
                        name + " buckets", AwsS3GroupStore.builder().parent(entry.ref()).build()));
            }
            profiles.add(profile);
        }
        var aws = LicenseProvider.get().getFeature("aws");
        // The test relies on running without the aws feature.
        assertFalse(aws.isSupported());
        // Only the newer profile with children needs the feature; the oldest one and the childless
        // one are free.
        assertSame(aws, profiles.get(0).checkLicenseRequirement().orElseThrow());
        assertTrue(profiles.get(1).checkLicenseRequirement().isEmpty());
        assertTrue(profiles.get(2).checkLicenseRequirement().isEmpty());
    }

    @Test
    void aSecondProfileWithChildrenIsRefusedOnRefreshAndTheFirstStaysFree() throws Exception {
        // The scan listed both profiles with their children, "default" first.
        var e = assertThrows(IllegalStateException.class, () -> run("refresh", "other"));
        assertTrue(e.getMessage().contains("AWS isOnlySupported"), e.getMessage());
        assertEquals("", run("refresh", "default"));
    }

    @Test
    void bucketFilesAreRefusedByTheAwsFeature() {
        var e = assertThrows(IllegalStateException.class, () -> run("files", "demo", "/"));
        assertTrue(e.getMessage().contains("AWS isOnlySupported"), e.getMessage());
    }

    @Test
    void bucketFileSystemWritesOnCloseCopiesMovesAndDeletes() throws Exception {
        // Behind the licence check: the bucket's file system on a shell with the profile's environment.
        try (var fs = new AwsS3FileSystem(profileShell("default"), "demo").open()) {
            fs.mkdirs(FilePath.of("/docs"));
            // 5 is the length of "hello" in bytes.
            var out = fs.openOutput(FilePath.of("/docs/a.txt"), 5);
            out.write("hello".getBytes());
            out.flush();
            // After a flush but before close nothing may be in the bucket yet.
            assertFalse(s3ls("/docs/").contains("a.txt"), "uploaded before close");
            out.close();
            assertTrue(s3ls("/docs/").contains("docs/a.txt"));

            fs.copy(FilePath.of("/docs/a.txt"), FilePath.of("/docs/b.txt"));
            // The target prefix /moved did not exist before; the move alone creates it.
            fs.move(FilePath.of("/docs/b.txt"), FilePath.of("/moved/c.txt"));
            fs.delete(FilePath.of("/docs/a.txt"));
            var all = s3ls("/");
            assertTrue(all.contains("moved/c.txt"), all);
            assertFalse(all.contains("docs/a.txt") || all.contains("docs/b.txt"), all);

            // Listing: a prefix is a directory, an object a file with its size and the listed time.
            var moved = fs.listFiles(fs, FilePath.of("/")).filter(e -> e.getPath().equals(FilePath.of("/moved")))
                    .findFirst().orElseThrow();
            assertEquals(FileKind.DIRECTORY, moved.getKind());
            var file = fs.listFiles(fs, FilePath.of("/moved")).findFirst().orElseThrow();
            assertEquals(FilePath.of("/moved/c.txt"), file.getPath());
            assertEquals(FileKind.FILE, file.getKind());
            assertEquals("5", file.getSize());
            // The listed time must be within two minutes of now.
            assertTrue(Math.abs(file.getDate().getEpochSecond() - Instant.now().getEpochSecond()) < 120,
                    file.getDate().toString());
            try (var in = fs.openInput(FilePath.of("/moved/c.txt"))) {
                assertEquals("hello", new String(in.readAllBytes()));
            }
        }
    }

    @Test
    void genericBucketListsWritesAndShowsDetails() throws Exception {
        run("add", "generic", genericJson("S3RVER", "S3RVER"));
        Host.get();
        var store = GenericS3BucketStore.builder().address("127.0.0.1:" + s3Port + "/demo").port(s3Port).https(false)
                .accessKeyId("S3RVER").secretAccessKey(InPlaceSecretValue.of("S3RVER")).build();
        try (var fs = store.createFileSystem().open()) {
            fs.mkdirs(FilePath.of("/g"));
            try (var out = fs.openOutput(FilePath.of("/g/x.txt"), 3)) {
                out.write("xyz".getBytes());
            }
        }
        assertTrue(s3ls("/g/").contains("g/x.txt"));
        var listing = run("files", "generic", "/g");
        // A listing line holds the kind, the size and a tab, and ends with the file name.
        assertTrue(listing.contains("FILE\t3\t") && listing.endsWith("x.txt"), listing);

        var copy = Files.createTempFile("details", ".json");
        // The -D option reaches the child as a JVM option; the editor copies the file that the
        // details are opened in.
        run("-Dmiraria.editor=" + editor("cp \"$1\" " + copy), "menu", "generic", "/g/x.txt", "showDetails");
        var details = Files.readString(copy);
        assertTrue(details.contains("\"ContentLength\": 3"), details);
    }

    @Test
    void genericBucketIsReachedThroughAnSshGateway() throws Exception {
        // The tunnel's target is the bucket's bare host: adding the entry (validated) and listing it go through it.
        run("add", "s3 gateway", sshd.storeJson());
        run("add", "tunnelled", genericJson("S3RVER", "S3RVER").replace("\"https\":false", "\"https\":false,\"gateway\":\"s3 gateway\""));
        run("files", "tunnelled", "/");
    }

    @Test
    void genericBucketWithAWrongKeyFailsWithTheServersMessage() {
        var e = assertThrows(IllegalStateException.class, () -> run("add", "wrong key", genericJson("WRONG", "S3RVER")));
        assertTrue(e.getMessage().contains("InvalidAccessKeyId"), e.getMessage());
    }

    @Test
    void s3UrlsAndQuickConnectFindTheEntryForTheAddress() throws Exception {
        run("add", "by url", genericJson("S3RVER", "S3RVER"));
        var url = run("url", "s3://127.0.0.1:" + s3Port + "/demo");
        assertTrue(url.endsWith("Done s3://127.0.0.1:" + s3Port + "/demo"), url);
        var quick = run("quick", "s3 127.0.0.1:" + s3Port + "/demo");
        // Either entry may be found, since both hold the same address when the generic test has
        // run first.
        assertTrue(quick.contains("Connection by url") || quick.contains("Connection generic"), quick);
        // A new address gives a bucket entry that still needs its keys: the creation dialog asks for its name and the
        // store's JSON, with the keys laid over it, on the console.
        var keys = genericJson("S3RVER", "S3RVER").replaceFirst("\"address\":\"[^\"]*\",", "");
        var created = runTyped("io.miraria.app.HostMain", "fresh generic\n" + keys + "\n\n", "quick", "s3 127.0.0.1:" + s3Port + "/fresh");
        assertTrue(created.endsWith("Connection fresh generic"), created);
        // fresh is empty, so its root lists nothing.
        assertEquals("", run("files", "fresh generic", "/"));
    }

    @Test
    void instanceTerminalStartStopAndHibernateAreRefusedByTheAwsFeature() throws Exception {
        run("add", "ec2 refused", instanceJson());
        // "pause" is the hibernate item.
        for (var item : List.of("start", "stop", "pause")) {
            var e = assertThrows(IllegalStateException.class, () -> run("action", "ec2 refused", "instanceActions", item));
            assertTrue(e.getMessage().contains("AWS isOnlySupported"), item + ": " + e.getMessage());
        }
        var e = assertThrows(IllegalStateException.class, () -> run("terminal", "ec2 refused"));
        assertTrue(e.getMessage().contains("AWS isOnlySupported"), e.getMessage());
    }

    @Test
    void instanceShellReachesTheServerAtTheListedAddress() throws Exception {
        run("add", "ec2 direct", instanceJson());
        var refused = assertThrows(IllegalStateException.class, () -> run("shell", "ec2 direct", "echo $SSH_CONNECTION"));
        assertTrue(refused.getMessage().contains("AWS isOnlySupported"), refused.getMessage());
        // Behind the licence check: commands in the instance's shell.
        var out = runMain(BehindCheck.class.getName(), "ec2 direct", "echo $SSH_CONNECTION");
        // SSH_CONNECTION ends with the server's address and port, here sshd's.
        assertTrue(out.endsWith("127.0.0.1 " + sshd.getPort()), out);
    }

    @Test
    void instanceShellThroughSsmReachesTheServer() throws Exception {
        // Each run's server has a new host key under the same alias: it is not remembered. The SSH port is asked of SSM.
        run("add", "ec2 ssm", instanceJson().replace("\"useSsm\":false",
                "\"useSsm\":true,\"additionalOptions\":\"UserKnownHostsFile /dev/null\\nPort " + sshd.getPort() + "\""));
        // The ssh connection goes through `aws ssm start-session` as its proxy command, to the port it asks for.
        var out = runMain(BehindCheck.class.getName(), "ec2 ssm", "echo $SSH_CONNECTION");
        assertTrue(out.endsWith(" " + sshd.getPort()), out);
    }

    @Test
    void instanceStateFollowsStartAndStop() throws Exception {
        // Behind the licence check: the profile's CLI calls that start and stop run, and the listing they poll.
        var sc = profileShell("default").start();
        var view = new AwsCommandView(sc, home.resolve(".aws/config"), home.resolve(".aws/credentials"))
                .forProfile("default");
        try {
            view.stopInstance("i-1");
            assertEquals("stopping", view.listInstances("Name=instance-id,Values=i-1").getFirst().getState());
            // The stub is expected to move out of stopping and pending within the 1.1-second
            // waits.
            Thread.sleep(1100);
            var stopped = view.listInstances(null).getFirst();
            assertEquals("stopped", stopped.getState());
            // A stopped instance has no public DNS name.
            assertNull(stopped.getPublicDnsName());
            view.startInstance("i-1");
            assertEquals("pending", view.listInstances(null).getFirst().getState());
            Thread.sleep(1100);
            var running = view.listInstances(null).getFirst();
            assertEquals("running", running.getState());
            assertEquals("web", running.getInstanceName());
            assertEquals("127.0.0.1", running.getPublicDnsName());
        } finally {
            // The shell is closed even when an assertion fails.
            sc.close();
        }
    }
}
