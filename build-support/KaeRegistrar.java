package kae;

import org.jetbrains.kotlin.android.synthetic.AndroidComponentRegistrar;
import org.jetbrains.kotlin.android.synthetic.AndroidConfigurationKeys;
import org.jetbrains.kotlin.com.intellij.mock.MockProject;
import org.jetbrains.kotlin.config.CompilerConfiguration;

/**
 * kotlin-android-extensions (1.8+) still ships the synthetic-view code, but its own registrar first
 * reports "plugin is no longer supported" as a compiler ERROR. This registrar registers only the
 * synthetic views (kotlinx.android.synthetic.*), without that error. Options are still parsed by the
 * plugin's AndroidCommandLineProcessor (id org.jetbrains.kotlin.android: package, variant, experimental).
 * Compiled against kotlin-compiler-embeddable, then relocated with the plugin by jarjar (see pom.xml).
 */
@SuppressWarnings("deprecation")
public final class KaeRegistrar implements org.jetbrains.kotlin.compiler.plugin.ComponentRegistrar {
    @Override
    public void registerProjectComponents(MockProject project, CompilerConfiguration configuration) {
        boolean experimental = "true".equals(configuration.get(AndroidConfigurationKeys.INSTANCE.getEXPERIMENTAL()));
        AndroidComponentRegistrar.Companion.registerViewExtensions(configuration, experimental, project);
    }
}
