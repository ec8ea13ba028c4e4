/*
 * Opens one folio as an operation. The folio given to the constructor becomes the operation's
 * owner in postConstruct, and doWork passes it to the injected FolioOpenController.
 */
package jp.co.sylalio.bepal.android.library.operation;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.library.FolioOpenController;
import jp.co.sylalio.bepal.android.model.Folio;

public class ViewFolio
	extends Operation<Void>
{


	//=========================================================================
	// Injectable Fields
	//=========================================================================

	@Inject
	FolioOpenController _folioOpenController;

	/* package */ Folio _folio;


	//=========================================================================
	// Constructors
	//=========================================================================
	
	protected ViewFolio(Folio folio)
	{
		super(false);
		this._folio = folio;
	}

	//=========================================================================
	// Overriden Methods
	//=========================================================================

	@Override
	public void postConstruct()
	{
		super.postConstruct();
		// Here the folio itself is the owner, whereas Subscribe makes its library model the owner.
		setOwner( _folio );
	}
	
	//=========================================================================
	// Overridden Abstract Template Methods
	//=========================================================================
	    
	@Override
	protected void doWork() throws Throwable
	{
		// Needs _folioOpenController, which stays null until ViewFolio$$InjectAdapter has injected
		// this object.
		_folioOpenController.openFolio( _folio );
	}

}
