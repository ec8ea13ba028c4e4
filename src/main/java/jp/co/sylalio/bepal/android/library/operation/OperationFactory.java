/*
 * Builds each kind of library operation in one fixed way: construct it with its arguments,
 * optionally assign a caller-chosen ID, fill its @Inject fields from the application object graph,
 * then call postConstruct before handing it back. Overloads without an ID pass null, so the
 * operation leaves the factory without one. Some operations receive their Folio or Section through
 * a setter only after postConstruct, while others take it in the constructor. The factory itself
 * is a singleton whose graph field is filled by its Dagger adapter.
 */
package jp.co.sylalio.bepal.android.library.operation;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.library.model.LibraryModel;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.FolioPart;
import jp.co.sylalio.bepal.android.model.Orientation;
import jp.co.sylalio.bepal.android.model.Section;
import jp.co.sylalio.bepal.android.purchasing.PurchasingActivity;
import jp.co.sylalio.bepal.android.purchasing.PurchasingService;
import jp.co.sylalio.bepal.android.purchasing.Receipt;

@Singleton
public class OperationFactory
{
	/**
	 * Set by OperationFactory$$InjectAdapter.injectMembers right after construction; a factory
	 * created with plain new keeps this null, and every create method would then throw at the
	 * inject call.
	 */
	@Inject
	ObjectGraph _applicationGraph;
	
	/**
	 * Empty because all dependencies arrive by field injection, which the adapter's get() performs
	 * after calling this constructor.
	 */
	@Inject
	public OperationFactory()
	{		
	}
	
	/**
	 * Delegates with a null ID; if the operation later reaches OperationManager.registerOperation
	 * still without an ID, one is generated there.
	 */
	public LibraryUpdate createUpdate(LibraryModel model)
	{
		return createUpdate(null, model);
	}
	
	public LibraryUpdate createUpdate(String id, LibraryModel model)
	{
		LibraryUpdate operation = new LibraryUpdate(model);
		operation.setId(id);
		
		// Injection must come before postConstruct so that postConstruct and later work see the
		// injected services rather than null fields.
		_applicationGraph.inject(operation);
		operation.postConstruct();
		return operation;
	}
	
	public SignIn createSignIn(String username, String password, String forceParam)
	{
		return createSignIn(null, username, password, forceParam);
	}
	
	public SignIn createSignIn(String id, String username, String password, String forceParam)
	{
		SignIn operation = new SignIn(username, password, forceParam);
		operation.setId(id);

		_applicationGraph.inject(operation);
		operation.postConstruct();
		return operation;
	}
	
	public SignOut createSignOut()
	{
		return createSignOut(null);
	}
	
	public SignOut createSignOut(String id)
	{
		SignOut operation = new SignOut();
		operation.setId(id);

		_applicationGraph.inject(operation);
		operation.postConstruct();
		return operation;
	}

	/**
	 * No ID parameter and no setId call, so this operation always starts with whatever ID its own
	 * constructor leaves.
	 */
	public Subscribe createSubscribe(LibraryModel model, String sku, PurchasingService.PurchaseResponse response)
	{
		Subscribe operation = new Subscribe(model, sku, response);
		_applicationGraph.inject(operation);
		operation.postConstruct();
		return operation;
	}
	
	public FolioDownload createFolioDownload(Folio folio)
	{
		return createFolioDownload(null, folio);
	}
	
	public FolioDownload createFolioDownload(String id, Folio folio)
	{
		FolioDownload operation = new FolioDownload();
		operation.setId(id);

		_applicationGraph.inject(operation);
		operation.postConstruct();
		
		// The folio is applied after postConstruct, so postConstruct for this type cannot rely on
		// it; moving this line changes what postConstruct sees.
		operation.setFolio(folio);
		
		return operation;		
	}
	
	public FolioUpdate createFolioUpdate(Folio folio)
	{
		return createFolioUpdate(null, folio);
	}
	
	public FolioUpdate createFolioUpdate(String id, Folio folio)
	{
		FolioUpdate operation = new FolioUpdate();
		operation.setId(id);

		_applicationGraph.inject(operation);
		operation.postConstruct();
		
		operation.setFolio(folio);
		
		return operation;						
	}
	
	public FolioPurchase createFolioPurchase(Folio folio, PurchasingActivity source)
	{
		return createFolioPurchase(null, folio, source);
	}
	
	public FolioPurchase createFolioPurchase(String id, Folio folio, PurchasingActivity source)
	{
		// Folio and source are constructor arguments here, so unlike FolioDownload they are
		// already present when postConstruct runs.
		FolioPurchase operation = new FolioPurchase(folio,source);
		operation.setId(id);

		_applicationGraph.inject(operation);
		operation.postConstruct();

		return operation;						
	}
	
	public RegisterReceipt createRegisterReceipt(Folio folio, Receipt receipt)
	{
		// Folio goes in through the constructor because RegisterReceipt.postConstruct passes it to
		// setOwner; the operation gets no ID here.
		RegisterReceipt operation = new RegisterReceipt(folio, receipt);
		
		_applicationGraph.inject(operation);
		operation.postConstruct();
		
		return operation;
	}

	public FolioArchive createFolioArchive(Folio folio)
	{
		return createFolioArchive(null, folio);
	}
	
	public FolioArchive createFolioArchive(String id, Folio folio)
	{
		FolioArchive operation = new FolioArchive();
		operation.setId(id);

		_applicationGraph.inject(operation);
		operation.postConstruct();
		
		operation.setFolio(folio);
		
		return operation;		
	}
	
	/**
	 * No overload without an ID exists; callers pass null explicitly to leave it unset.
	 */
	public LoadPreview createLoadPreview(String id, Folio folio, Orientation orientation, int viewWidth, int viewHeight)
	{
		LoadPreview operation = new LoadPreview(folio, orientation, viewWidth, viewHeight);
		operation.setId(id);
		
		_applicationGraph.inject(operation);
		operation.postConstruct();
		
		return operation;
	}
	
	public GetFolioInfo createGetFolioInfo(String id, String productId, LibraryModel model)
	{
		GetFolioInfo operation = new GetFolioInfo(model, productId);
		operation.setId(id);
		
		_applicationGraph.inject(operation);
		operation.postConstruct();
		
		return operation;
	}
	
	public ViewFolio createViewFolio(String id, Folio folio)
	{
		ViewFolio operation = new ViewFolio(folio);
		operation.setId(id);
		
		_applicationGraph.inject(operation);
		operation.postConstruct();
		
		return operation;
	}
	
	public SectionDownload createSectionDownload(Section section)
	{
		SectionDownload operation = new SectionDownload();
		
		_applicationGraph.inject(operation);
		operation.postConstruct();

		// Same order as the folio operations: the section is attached only after postConstruct has
		// run.
		operation.setSection(section);
		
		return operation;		
	}
	
	public SectionUpdate createSectionUpdate(Section section)
	{
		SectionUpdate operation = new SectionUpdate();
		
		_applicationGraph.inject(operation);
		operation.postConstruct();
		
		operation.setSection(section);
		
		return operation;	
	}
	
	public PartDownload createPartDownload(FolioPart<?> part)
	{
		// Part, section and parse operations skip setId entirely, so they leave the factory with
		// no ID.
		PartDownload operation = new PartDownload(part);

		_applicationGraph.inject(operation);
		operation.postConstruct();

		return operation;		
	}
	
	public FolioParse createFolioParse(Folio folio, int versionRevision)
	{
		FolioParse operation = new FolioParse(folio, versionRevision);

		_applicationGraph.inject(operation);
		operation.postConstruct();

		return operation;				
	}
	
	public ArticleParse createArticleParse(Article article, boolean downloadDependencies)
	{
		ArticleParse operation = new ArticleParse(article, downloadDependencies);

		_applicationGraph.inject(operation);
		operation.postConstruct();

		return operation;				
	}
}
