package com.quamevio.bastion

import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import com.quamevio.bastion.core.security.DbBootState
import com.quamevio.bastion.core.tutorial.TutorialController
import com.quamevio.bastion.database.CategoryResolver
import com.quamevio.bastion.database.endProcess
import com.quamevio.bastion.modules.ModuleHost
import com.quamevio.bastion.standin.AndroidKeyStoreStandIn
import java.nio.file.spi.FileSystemProvider
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.flow.MutableStateFlow
import org.robolectric.android.internal.AndroidTestEnvironment
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.ShadowProvider
import org.robolectric.manifest.AndroidManifest
import org.robolectric.pluginapi.Sdk
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.pluginapi.config.ConfigurationStrategy

/**
 * Robolectric's test environment, starting each test as the device starts a new process: what the
 * last test's process left ([endOfProcess]) is gone, the AndroidKeyStore stand-in is in place, and
 * the manifest's content providers (androidx.startup's, which starts WorkManager) run before
 * BastionApplication.onCreate. Chosen through META-INF/services for every test.
 */
class DeviceStart @Inject constructor(
    @Named("runtimeSdk") runtimeSdk: Sdk,
    @Named("compileSdk") compileSdk: Sdk,
    shadowProviders: Array<ShadowProvider>,
    plugins: Array<TestEnvironmentLifecyclePlugin>,
) : AndroidTestEnvironment(runtimeSdk, compileSdk, shadowProviders, plugins) {

    init {
        setInstallContentProviders(true)
    }

    override fun setUpApplicationState(
        tmpDirName: String,
        config: ConfigurationStrategy.Configuration,
        manifest: AndroidManifest,
    ) {
        AndroidKeyStoreStandIn.install()
        endOfProcess()
        // Robolectric copies its fonts through the installed file-system providers; sshd-sftp's
        // builds an SshClient through the thread's class loader, so load them once outside the sandbox.
        Thread.currentThread().run {
            val sandbox = contextClassLoader
            contextClassLoader = ClassLoader.getSystemClassLoader()
            try { FileSystemProvider.installedProviders() } finally { contextClassLoader = sandbox }
        }
        // The new test has a new Application: its providers start these again.
        forget(AppInitializer::class.java, "sInstance")
        forget(WorkManagerImpl::class.java, "sDefaultInstance")
        forget(WorkManagerImpl::class.java, "sDelegatedInstance")
        super.setUpApplicationState(tmpDirName, config, manifest)
    }

    class Spec : AndroidSandbox.TestEnvironmentSpec(DeviceStart::class.java)
}

/** What the end of the process clears: the open database, the module host, the view-model
 *  factory, a failed boot, the category lock that a killed start may hold and a running tour. */
internal fun endOfProcess() {
    endProcess()
    CategoryResolver.lock.let { if (it.isLocked) it.unlock() }
    forget(ModuleHost::class.java, "instance")
    forgetViewModelFactory()
    @Suppress("UNCHECKED_CAST")
    (DbBootState::class.java.getDeclaredField("_failed").apply { isAccessible = true }
        .get(DbBootState) as MutableStateFlow<Boolean>).value = false
    for ((field, empty) in listOf("_stepIndex" to null, "_steps" to emptyList<Any>(), "_targets" to emptyMap<Any, Any>())) {
        @Suppress("UNCHECKED_CAST")
        (TutorialController::class.java.getDeclaredField(field).apply { isAccessible = true }
            .get(TutorialController) as MutableStateFlow<Any?>).value = empty
    }
}

private fun forget(owner: Class<*>, field: String) =
    owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
