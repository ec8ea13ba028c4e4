/*
 * Creates folios, articles, other folio parts, sections and subscriptions, each in the same three
 * steps: construct it from its descriptor and owning folio, or from a receipt, inject its fields
 * from the application object graph, then call postConstruct. The order matters, because where a
 * model extends ContentImpl, its postConstruct reads the injected _signalFactory, which would
 * still be null if called before inject. The graph itself is injected, so the factory has to come
 * from Dagger to work.
 */
package jp.co.sylalio.bepal.android.model;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.model.vo.ArticleDescriptor;
import jp.co.sylalio.bepal.android.model.vo.FolioDescriptor;
import jp.co.sylalio.bepal.android.model.vo.SectionDescriptor;
import jp.co.sylalio.bepal.android.purchasing.Receipt;

/**
 * Builds folios and all of its sub parts, injecting and
 * post-constructing each new instance.
 * 
 *
 */
@Singleton
public class FolioFactory{
	@Inject
	ObjectGraph applicationGraph;
	
	
	/**
	 * Dagger calls this through the adapter's get, and applicationGraph stays null until
	 * injectMembers sets it.
	 */
	@Inject
	public FolioFactory(){}
	
	public Folio createFolio(FolioDescriptor descriptor){
		Folio folio = new Folio(descriptor, this);
        applicationGraph.inject(folio);
        folio.postConstruct();

		return folio;
	}
	
	public Article createArticle(
            ArticleDescriptor descriptor,
            Folio owner){
		Article article = new Article(descriptor, owner);
        applicationGraph.inject(article);
		article.postConstruct();
		
		return article;
	}

    public OtherFolioPart createOtherFolioPart(
            ArticleDescriptor descriptor,
            Folio owner){
        OtherFolioPart part = new OtherFolioPart(descriptor, owner);
        applicationGraph.inject(part);
        part.postConstruct();

        return part;
    }

	public Section createSection(
            SectionDescriptor descriptor,
            Folio owner){
		Section section = new Section(descriptor, owner);
        applicationGraph.inject(section);
		section.postConstruct();
		
		return section;
	}

    public Subscription createSubscription(Receipt receipt){
        Subscription subscription = new Subscription(receipt);
        applicationGraph.inject(subscription);
        subscription.postConstruct();
        return subscription;
    }

}
