/*
 * Abstract base for view models that wrap a required model object and its Article, inject their
 * SignalFactory through the application graph during construction, and give subclasses one shared
 * read/write lock pair for guarding mutable state.
 */
package jp.co.sylalio.bepal.android.folioview.model;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.signal.SignalFactory;

abstract public class ContentViewModel<T> {

    public enum DispatchChange {
        YES,
        NO,
    }

    @Inject SignalFactory _signalFactory;

    public final T model;
    public final Article article;

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _writeLock = _lock.writeLock();
    protected final Lock _readLock = _lock.readLock();

    public ContentViewModel(T model, Article article) {
        // A null model fails here, before injection runs; a null article is accepted.
        if (model == null)
            throw new IllegalArgumentException("Overlay must not be null");
        this.model = model;
        this.article = article;
        // Injection runs inside the constructor, so _signalFactory is set before any subclass
        // field initializer runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
}
