/*
 * Dagger binding that builds RendererFactory. attach looks up the six dependency bindings by key.
 * get constructs the factory with the BackgroundExecutor and then calls injectMembers, which
 * assigns the five injected fields directly. attach must run before get or injectMembers, because
 * both read the bindings it fills.
 */
package jp.co.sylalio.bepal.android.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.folioview.controller.FolioViewUtils;
import jp.co.sylalio.bepal.android.image.BitmapFactory;
import jp.co.sylalio.bepal.android.pdf.PdfManager;
import jp.co.sylalio.bepal.android.utils.FileUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;

/**
 * This class is a Dagger InjectAdapter generated from {@link RendererFactory} with non-private fields.
 */
public final class RendererFactory$$InjectAdapter extends Binding<RendererFactory>
    implements Provider<RendererFactory>, MembersInjector<RendererFactory> {

private Binding<BitmapFactory> bitmapFactoryBinding;
private Binding<FileUtils> fileUtilsBinding;
private Binding<FolioViewUtils> folioViewUtilsBinding;
private Binding<PdfManager> pdfManagerBinding;
private Binding<ThreadUtils> threadUtilsBinding;
private Binding<BackgroundExecutor> executorBinding;

public RendererFactory$$InjectAdapter() {
// Passes the provide key and the members key for RendererFactory, true because the factory is a
// singleton, and the class the binding is for.
super("jp.co.sylalio.bepal.android.content.RendererFactory", "members/jp.co.sylalio.bepal.android.content.RendererFactory", true, RendererFactory.class);
}

@Override
@SuppressWarnings("unchecked")
public void attach(Linker linker) {
// Each binding is found by the fully qualified name of its type, and RendererFactory is named as
// the class that requires it.
executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding(
"jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor", RendererFactory.class);
pdfManagerBinding = (Binding<PdfManager>) linker.requestBinding("jp.co.sylalio.bepal.android.pdf.PdfManager", RendererFactory.class);
folioViewUtilsBinding = (Binding<FolioViewUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.folioview.controller.FolioViewUtils", RendererFactory.class);
bitmapFactoryBinding = (Binding<BitmapFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.image.BitmapFactory", RendererFactory.class);
threadUtilsBinding = (Binding<ThreadUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils", RendererFactory.class);
fileUtilsBinding = (Binding<FileUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.FileUtils", RendererFactory.class);
}

@Override
public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
// The executor is the only constructor dependency; the other five are field dependencies, so they
// go into the members set.
getBindings.add(executorBinding);
injectMembersBindings.add(pdfManagerBinding);
injectMembersBindings.add(folioViewUtilsBinding);
injectMembersBindings.add(bitmapFactoryBinding);
injectMembersBindings.add(threadUtilsBinding);
injectMembersBindings.add(fileUtilsBinding);
}

@Override
public RendererFactory get() {
// The constructor needs the executor, and the fields are filled only after construction, so they
// are still null inside the constructor.
RendererFactory result = new RendererFactory(executorBinding.get());
injectMembers(result);
return result;
}

@Override
public void injectMembers(RendererFactory object) {
// Direct assignment works because these RendererFactory fields are package-private rather than
// private.
object._pdfManager = pdfManagerBinding.get();
object._folioViewUtils = folioViewUtilsBinding.get();
object._bitmapFactory = bitmapFactoryBinding.get();
object._threadUtils = threadUtilsBinding.get();
object._fileUtils = fileUtilsBinding.get();
}

}
