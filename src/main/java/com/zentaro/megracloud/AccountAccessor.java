package com.zentaro.megracloud;

import android.os.Handler;

import com.zentaro.megracloud.jni.FrontendAccount;
import com.zentaro.megracloud.jni.FrontendAccountCtrlPaymentCurrencyGetCb;
import com.zentaro.megracloud.jni.FrontendAccountCtrlPaymentItemGetCb;
import com.zentaro.megracloud.jni.FrontendAccountCtrlPaymentOfferCreateCb;
import com.zentaro.megracloud.jni.FrontendAccountCtrlPaymentOfferGetCb;
import com.zentaro.megracloud.jni.FrontendAccountCtrlPaymentOrderGetCb;
import com.zentaro.megracloud.jni.FrontendAccountCtrlPaymentPriceGetCb;
import com.zentaro.megracloud.jni.FrontendAccountCtrlTagGetCb;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Class to get access to account methods.
 * 
 * <p>Provides high level access to the methods
 * provided by the account service.
 * <p>All methods of this class are asynchronous. 
 */
public class AccountAccessor implements FrontendAccountCtrlTagGetCb,
										FrontendAccountCtrlPaymentItemGetCb,
                                        FrontendAccountCtrlPaymentCurrencyGetCb,
                                        FrontendAccountCtrlPaymentPriceGetCb,
                                        FrontendAccountCtrlPaymentOfferCreateCb,
                                        FrontendAccountCtrlPaymentOfferGetCb,
                                        FrontendAccountCtrlPaymentOrderGetCb
{
	/**
	 * Passed to CtrlInit every time a new native context is created, so it applies to every
	 * session this instance opens.
	 */
	private boolean _production;
	/**
	 * A single worker thread runs requests one at a time, in the order they were submitted. The
	 * handle* methods and the native callbacks they trigger all run on it and use the fields below
	 * without locking.
	 */
	private ExecutorService _queue;
	/**
	 * Handle of the native control context, where 0 means none exists. login() creates it when
	 * needed, and cleanup() destroys it and sets it back to 0.
	 */
	private long _ctxCtrl;
	/**
	 * login() uses these when it creates a context. While either one is null, a new context is
	 * created without logging in.
	 */
	private String _username;
	private String _password;
	/**
	 * Result collectors filled by the onCtrl* callbacks during the matching native get call. Each
	 * handler puts a new list here just before that call, so results from earlier requests are not
	 * carried over.
	 */
	private ArrayList<AccountTagItem> _tempTagList;
	private ArrayList<AccountPaymentItemItem> _tempPaymentItemList;
    private ArrayList<AccountPaymentCurrencyItem> _tempPaymentCurrencyList;
    private ArrayList<AccountPaymentPriceItem> _tempPaymentPriceList;
    /**
     * Set by onCtrlPaymentOfferCreate and reset to 0 before each create. If the native call
     * succeeds without calling back, 0 is reported.
     */
    private int _tempPaymentOfferId;
    private ArrayList<AccountPaymentOfferItem> _tempPaymentOfferList;
    private ArrayList<AccountPaymentOrderItem> _tempPaymentOrderList;

	/**
	 * No native context is created here; the first request that needs one creates it through
	 * login().
	 */
	public AccountAccessor(boolean production)
	{
		_production = production;
		_queue = Executors.newSingleThreadExecutor();
		_ctxCtrl = 0;
		_username = null;
		_password = null;
		_tempTagList = null;
		_tempPaymentItemList = null;
        _tempPaymentCurrencyList = null;
        _tempPaymentPriceList = null;
        _tempPaymentOfferId = 0;
        _tempPaymentOfferList = null;
        _tempPaymentOrderList = null;
	}

	/**
	 * Shuts down the queue and waits for already queued requests before destroying the native
	 * context, so no queued task runs against a destroyed handle. With Long.MAX_VALUE seconds the
	 * wait has no practical limit.
	 */
	@Override
	protected void finalize()
	{
		_queue.shutdown();
		try
		{
			_queue.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			// If interrupted, the wait ends early and cleanup() below still runs.
			e.printStackTrace();
		}
		cleanup();
	}

    /**
     * Registers a new account.
     *
     * <p>This method is asynchronous. Results will be reported
     * via the provided completion object in context of the provided handler.
     *
     * @param brand the brand of the account to register
     * @param username the username of the account to register
     * @param password the password of the account to register
     * @param mail the mail address of the account to register
     * @param language the language id like 'en' of the account to register
     * @param newsletter true to get newsletters, false otherwise
     * @param target handler to run the completion object in.
     * @param completion completion object to report results.
     */
    public void register(final String brand,
                         final String username,
                         final String password,
                         final String mail,
                         final String language,
                         final boolean newsletter,
                         final Handler target,
                         final AccountRegisterCompletion completion)
    {
        // Required arguments are checked on the caller's thread, so a null throws here instead of
        // on the worker thread.
        if (brand == null)
            throw new NullPointerException();
        if (username == null)
            throw new NullPointerException();
        if (password == null)
            throw new NullPointerException();
        if (mail == null)
            throw new NullPointerException();
        if (language == null)
            throw new NullPointerException();
        if (target == null)
            throw new NullPointerException();
        if (completion == null)
            throw new NullPointerException();
        // Queued behind any earlier request, so a preceding setCredentials, login or logout has
        // already been applied when this runs.
        _queue.submit(new Runnable()
        {
            @Override
            public void run()
            {
                // Any exception thrown while handling is swallowed, and then the completion is
                // never posted.
                try
                {
                    handleRegister(brand, username, password, mail, language, newsletter, target, completion);
                }
                catch (Exception exc) { }
            }
        });
    }

	/**
	 * Sets the credentials for the accesses to the account service.
	 * 
	 * <p>The credentials set here are preserved until overwritten
	 * or the destruction of the instance.
	 * <p>This method is asynchronous.
	 * 
	 * @param username the name of the account user
	 * @param password the password of the account user
	 */
	public void setCredentials(final String username, final String password)
	{
		if (username == null)
			throw new NullPointerException();
		if (password == null)
			throw new NullPointerException();
		// Applied on the worker thread in order with other requests, so any request submitted
		// after this call sees the new credentials.
		_queue.submit(new Runnable()
		{
			@Override
			public void run()
			{
				handleSetCredentials(username, password);
			}
		});
	}

	/**
	 * Logins using the current credentials.
	 * 
	 * <p>This method is asynchronous. Results will be reported
	 * via the provided completion object in context of the provided handler.
	 * 
	 * @param target handler to run the completion object in.
	 * @param completion completion object to report results.
	 */
	public void login(final Handler target, final AccountLoginCompletion completion)
	{
		if (target == null)
			throw new NullPointerException();
		if (completion == null)
			throw new NullPointerException();
		_queue.submit(new Runnable()
		{
			@Override
			public void run()
			{
                handleLogin(target, completion);
			}
		});
	}

	/**
	 * Logouts from the account service.
	 * 
	 * <p>This method is asynchronous. Results will be reported
	 * via the provided completion object in context of the provided handler.
	 * 
	 * @param target handler to run the completion object in.
	 * @param completion completion object to report results.
	 */
	public void logout(final Handler target, final AccountLogoutCompletion completion)
	{
		if (target == null)
			throw new NullPointerException();
		if (completion == null)
			throw new NullPointerException();
		_queue.submit(new Runnable()
		{
			@Override
			public void run()
			{
                handleLogout(target, completion);
			}
		});
	}

	/**
	 * Sets a tag item.
	 * 
	 * <p>This method is asynchronous. Results will be reported
	 * via the provided completion object in context of the provided handler.
	 * 
	 * @param group group of the tag to set
	 * @param name name of the tag to set
	 * @param value value of the tag to set
	 * @param target handler to run the completion object in.
	 * @param completion completion object to report results.
	 */
	public void tagSet(final String group,
                       final String name,
                       final String value,
                       final Handler target,
                       final AccountTagSetCompletion completion)
	{
		if (group == null)
			throw new NullPointerException();
		if (name == null)
			throw new NullPointerException();
		if (value == null)
			throw new NullPointerException();
		if (target == null)
			throw new NullPointerException();
		if (completion == null)
			throw new NullPointerException();
		_queue.submit(new Runnable()
		{
			@Override
			public void run()
			{
                try
                {
                    handleTagSet(group, name, value, target, completion);
                }
                catch (Exception exc) { }
			}
		});
	}

	/**
	 * Gets tag items.
	 * 
	 * <p>This method is asynchronous. Results will be reported
	 * via the provided completion object in context of the provided handler.
	 * 
	 * @param filterByGroup restrict result to tags of this group or null for all groups
	 * @param filterByName restrict result to tags with this name or null for all names
	 * @param target handler to run the completion object in.
	 * @param completion completion object to report results.
	 */
	public void tagGet(final String filterByGroup,
                       final String filterByName,
                       final Handler target,
                       final AccountTagGetCompletion completion)
	{
		// Only target and completion are required; either filter may be null to match everything.
		if (target == null)
			throw new NullPointerException();
		if (completion == null)
			throw new NullPointerException();
		_queue.submit(new Runnable()
		{
			@Override
			public void run()
			{
                try
                {
                    handleTagGet(filterByGroup, filterByName, target, completion);
                }
                catch (Exception exc) { }
			}
		});
	}

	/**
	 * Deletes a tag item.
	 * 
	 * <p>This method is asynchronous. Results will be reported
	 * via the provided completion object in context of the provided handler.
	 * 
	 * @param group group of the tag to delete
	 * @param name name of the tag to delete
	 * @param target handler to run the completion object in.
	 * @param completion completion object to report results.
	 */
	public void tagDelete(final String group,
                          final String name,
                          final Handler target,
                          final AccountTagDeleteCompletion completion)
	{
		if (group == null)
			throw new NullPointerException();
		if (name == null)
			throw new NullPointerException();
		if (target == null)
			throw new NullPointerException();
		if (completion == null)
			throw new NullPointerException();
		_queue.submit(new Runnable()
		{
			@Override
			public void run()
			{
                try
                {
                    handleTagDelete(group, name, target, completion);
                }
                catch (Exception exc) { }
            }
		});
	}

    /**
     * Gets payment items.
     *
     * <p>This method is asynchronous. Results will be reported
     * via the provided completion object in context of the provided handler.
     *
     * @param target handler to run the completion object in.
     * @param completion completion object to report results.
     */
    public void paymentItemGet(final Handler target,
                               final AccountPaymentItemGetCompletion completion)
    {
        if (target == null)
            throw new NullPointerException();
        if (completion == null)
            throw new NullPointerException();
        _queue.submit(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    handlePaymentItemGet(target, completion);
                }
                catch (Exception exc) { }
            }
        });
    }

    /**
     * Gets payment currencies.
     *
     * <p>This method is asynchronous. Results will be reported
     * via the provided completion object in context of the provided handler.
     *
     * @param target handler to run the completion object in.
     * @param completion completion object to report results.
     */
    public void paymentCurrencyGet(final Handler target,
                                   final AccountPaymentCurrencyGetCompletion completion)
    {
        if (target == null)
            throw new NullPointerException();
        if (completion == null)
            throw new NullPointerException();
        _queue.submit(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    handlePaymentCurrencyGet(target, completion);
                }
                catch (Exception exc) { }
            }
        });
    }

    /**
     * Gets payment prices.
     *
     * <p>This method is asynchronous. Results will be reported
     * via the provided completion object in context of the provided handler.
     *
     * @param filterByItemIdentifier filter by item identifier or null to retrieve all prices
     * @param filterByCurrencySymbol filter by currency symbol or null to retrieve all prices
     * @param target handler to run the completion object in.
     * @param completion completion object to report results.
     */
    public void paymentPriceGet(final String filterByItemIdentifier,
                                final String filterByCurrencySymbol,
                                final Handler target,
                                final AccountPaymentPriceGetCompletion completion)
    {
        if (target == null)
            throw new NullPointerException();
        if (completion == null)
            throw new NullPointerException();
        _queue.submit(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    handlePaymentPriceGet(filterByItemIdentifier, filterByCurrencySymbol, target, completion);
                }
                catch (Exception exc) { }
            }
        });
    }

    /**
     * Creates a payment offer.
     *
     * <p>This method is asynchronous. Results will be reported
     * via the provided completion object in context of the provided handler.
     *
     * @param itemIdentifier item identifier
     * @param currencySymbol currency symbol
     * @param lengthQuantity length quantity
     * @param lengthUnit length unit
     * @param renewalQuantity renewal quantity
     * @param renewalUnit renewal unit
     * @param target handler to run the completion object in.
     * @param completion completion object to report results.
     */
    public void paymentOfferCreate(final String itemIdentifier,
                                   final String currencySymbol,
                                   final int lengthQuantity,
                                   final int lengthUnit,
                                   final int renewalQuantity,
                                   final int renewalUnit,
                                   final Handler target,
                                   final AccountPaymentOfferCreateCompletion completion)
    {
        // The four int parameters are passed to the native call as given.
        if (itemIdentifier == null)
            throw new NullPointerException();
        if (currencySymbol == null)
            throw new NullPointerException();
        if (target == null)
            throw new NullPointerException();
        if (completion == null)
            throw new NullPointerException();
        _queue.submit(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    handlePaymentOfferCreate(itemIdentifier, currencySymbol, lengthQuantity, lengthUnit, renewalQuantity, renewalUnit, target, completion);
                }
                catch (Exception exc) { }
            }
        });
    }

    /**
     * Cancels a payment offer.
     *
     * <p>This method is asynchronous. Results will be reported
     * via the provided completion object in context of the provided handler.
     *
     * @param offerId id of the payment offer to cancel
     * @param target handler to run the completion object in.
     * @param completion completion object to report results.
     */
    public void paymentOfferCancel(final int offerId,
                                   final Handler target,
                                   final AccountPaymentOfferCancelCompletion completion)
    {
        if (target == null)
            throw new NullPointerException();
        if (completion == null)
            throw new NullPointerException();
        _queue.submit(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    handlePaymentOfferCancel(offerId, target, completion);
                }
                catch (Exception exc) { }
            }
        });
    }

    /**
     * Gets payment offers.
     *
     * <p>This method is asynchronous. Results will be reported
     * via the provided completion object in context of the provided handler.
     *
     * @param filterById filter by offer identifier or null to retrieve all offers
     * @param filterByTokenCharge filter by charge token or null to retrieve all offers
     * @param filterByTokenPayment filter by payment token or null to retrieve all offers
     * @param target handler to run the completion object in.
     * @param completion completion object to report results.
     */
    public void paymentOfferGet(final Integer filterById,
                                final String filterByTokenCharge,
                                final String filterByTokenPayment,
                                final Handler target,
                                final AccountPaymentOfferGetCompletion completion)
    {
        // filterById is an Integer so that null can mean no filter.
        if (target == null)
            throw new NullPointerException();
        if (completion == null)
            throw new NullPointerException();
        _queue.submit(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    handlePaymentOfferGet(filterById, filterByTokenCharge, filterByTokenPayment, target, completion);
                }
                catch (Exception exc) { }
            }
        });
    }

    /**
     * Gets payment orders.
     *
     * <p>This method is asynchronous. Results will be reported
     * via the provided completion object in context of the provided handler.
     *
     * @param filterByOfferId filter by offer identifier or null to retrieve all orders
     * @param target handler to run the completion object in.
     * @param completion completion object to report results.
     */
    public void paymentOrderGet(final Integer filterByOfferId,
                                final Handler target,
                                final AccountPaymentOrderGetCompletion completion)
    {
        if (target == null)
            throw new NullPointerException();
        if (completion == null)
            throw new NullPointerException();
        _queue.submit(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    handlePaymentOrderGet(filterByOfferId, target, completion);
                }
                catch (Exception exc) { }
            }
        });
    }

    /**
     * Needs a context but not an authenticated one. With no credentials set, login() only creates
     * the context; with credentials set, they are logged in first.
     */
    private void handleRegister(            final String brand,
                                            final String username,
                                            final String password,
                                            final String mail,
                                            final String language,
                                            final boolean newsletter,
                                            Handler handler,
                                            final AccountRegisterCompletion completion)
    {
        // The error is read before cleanup(), because getError() can only ask the native side
        // while the context exists. The context is then dropped so the next request starts a new
        // one.
        if (!login())
        {
            final String error = getError();
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    completion.onRegisterCompletion(error);
                }
            });
            cleanup();
            return;
        }
        // On an operation failure the context is kept, so the next request reuses the same
        // session.
        if (!FrontendAccount.CtrlRegister(_ctxCtrl, brand, username, password, mail, language, newsletter))
        {
            final String error = getError();
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    completion.onRegisterCompletion(error);
                }
            });
            return;
        }
        // A null error tells the completion that the request succeeded.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                completion.onRegisterCompletion(null);
            }
        });
    }

    /**
     * Unchanged credentials keep the current session. Changed ones destroy it, so the next login()
     * logs in with the new pair. Both fields start as null, so the first call always takes the
     * branch.
     */
    private void handleSetCredentials(String username, String password)
	{
		if (!username.equals(_username) || !password.equals(_password))
		{
			cleanup();
			_username = username;
			_password = password;
		}
	}

	private void handleLogin(            Handler handler,
									final AccountLoginCompletion completion)
	{
		// Drops any existing context, so a new one is created and the current credentials are sent
		// again.
		cleanup();
		// With no credentials set, this succeeds after only creating a context, without any login
		// call.
		if (!login())
		{
			final String error = getError();
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					completion.onLoginCompletion(error);
				}
			});
			cleanup();
			return;
		}
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				completion.onLoginCompletion(null);
			}
		});
	}

	/**
	 * Only destroys the local context, with no native logout call. Success (null) is always
	 * reported.
	 */
	private void handleLogout(            Handler handler,
									final AccountLogoutCompletion completion)
	{
		cleanup();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				completion.onLogoutCompletion(null);
			}
		});
	}

	private void handleTagSet(            final String group,
            						      final String name,
            						      final String value,
            						      Handler handler,
            						final AccountTagSetCompletion completion)
	{
		if (!login())
		{
			final String error = getError();
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					completion.onTagSetCompletion(error);
				}
			});
			cleanup();
			return;
		}
		if (!FrontendAccount.CtrlTagSet(_ctxCtrl, group, name, value))
		{
			final String error = getError();
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					completion.onTagSetCompletion(error);
				}
			});
			return;
		}
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				completion.onTagSetCompletion(null);
			}
		});
	}

	private void handleTagGet(            final String filterByGroup,
	 	 								  final String filterByName,
            						      Handler handler,
            						final AccountTagGetCompletion completion)
	{
		if (!login())
		{
			final String error = getError();
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Failures pass a null list, so a completion must check the error before using
					// the list.
					completion.onTagGetCompletion(error, null);
				}
			});
			cleanup();
			return;
		}
		// Must exist before CtrlTagGet, because onCtrlTagGet appends to it for each tag reported.
		_tempTagList = new ArrayList<AccountTagItem>();
		if (!FrontendAccount.CtrlTagGet(_ctxCtrl, filterByGroup, filterByName, this))
		{
			final String error = getError();
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					completion.onTagGetCompletion(error, null);
				}
			});
			return;
		}
		// Captured in a local, so the posted runnable delivers this request's list even if a later
		// request replaces _tempTagList before the handler runs.
		final ArrayList<AccountTagItem> tagList = _tempTagList;
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				completion.onTagGetCompletion(null, tagList);
			}
		});
	}

	private void handleTagDelete(            final String group,
						                     final String name,
						                     Handler handler,
						               final AccountTagDeleteCompletion completion)
	{
		if (!login())
		{
			final String error = getError();
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					completion.onTagDeleteCompletion(error);
				}
			});
			cleanup();
			return;
		}
		if (!FrontendAccount.CtrlTagDelete(_ctxCtrl, group, name))
		{
			final String error = getError();
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					completion.onTagDeleteCompletion(error);
				}
			});
			return;
		}
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				completion.onTagDeleteCompletion(null);
			}
		});
	}

    private void handlePaymentItemGet(            Handler handler,
                                                  final AccountPaymentItemGetCompletion completion)
    {
        if (!login())
        {
            final String error = getError();
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    completion.onPaymentItemGetCompletion(error, null);
                }
            });
            cleanup();
            return;
        }
        // Must exist before CtrlPaymentItemGet, because onCtrlPaymentItemGet appends to it.
        _tempPaymentItemList = new ArrayList<AccountPaymentItemItem>();
        if (!FrontendAccount.CtrlPaymentItemGet(_ctxCtrl, this))
        {
            final String error = getError();
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    completion.onPaymentItemGetCompletion(error, null);
                }
            });
            return;
        }
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                completion.onPaymentItemGetCompletion(null, _tempPaymentItemList);
            }
        });
    }

    private void handlePaymentCurrencyGet(            Handler handler,
                                                      final AccountPaymentCurrencyGetCompletion completion)
    {
        if (!login())
        {
            final String error = getError();
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    completion.onPaymentCurrencyGetCompletion(error, null);
                }
            });
            cleanup();
            return;
        }
        // Must exist before CtrlPaymentCurrencyGet, because onCtrlPaymentCurrencyGet appends to
        // it.
        _tempPaymentCurrencyList = new ArrayList<AccountPaymentCurrencyItem>();
        if (!FrontendAccount.CtrlPaymentCurrencyGet(_ctxCtrl, this))
        {
            final String error = getError();
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    completion.onPaymentCurrencyGetCompletion(error, null);
                }
            });
            return;
        }
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                completion.onPaymentCurrencyGetCompletion(null, _tempPaymentCurrencyList);
            }
        });
    }

    private void handlePaymentPriceGet(                   final String filterByItemIdentifier,
                                                          final String filterByCurrencySymbol,
                                                          Handler handler,
                                                          final AccountPaymentPriceGetCompletion completion)
    {
        if (!login())
        {
            final String error = getError();
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    completion.onPaymentPriceGetCompletion(error, null);
                }
            });
            cleanup();
            return;
        }
        // Must exist before CtrlPaymentPriceGet, because onCtrlPaymentPriceGet appends to it.
        _tempPaymentPriceList = new ArrayList<AccountPaymentPriceItem>();
        if (!FrontendAccount.CtrlPaymentPriceGet(_ctxCtrl, filterByItemIdentifier, filterByCurrencySymbol, this))
        {
            final String error = getError();
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    completion.onPaymentPriceGetCompletion(error, null);
                }
            });
            return;
        }
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                completion.onPaymentPriceGetCompletion(null, _tempPaymentPriceList);
            }
        });
    }

    private void handlePaymentOfferCreate(                   final String itemIdentifier,
                                                             final String currencySymbol,
                                                             final int lengthQuantity,
                                                             final int lengthUnit,
                                                             final int renewalQuantity,
                                                             final int renewalUnit,
                                                             Handler handler,
                                                             final AccountPaymentOfferCreateCompletion completion)
    {
        if (!login())
        {
            final String error = getError();
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // On any failure the offer id is reported as 0.
                    completion.onPaymentOfferCreateCompletion(error, 0);
                }
            });
            cleanup();
            return;
        }
        // Reset so that an id left over from an earlier create is never reported for this one.
        _tempPaymentOfferId = 0;
        if (!FrontendAccount.CtrlPaymentOfferCreate(_ctxCtrl, itemIdentifier, currencySymbol, lengthQuantity, lengthUnit, renewalQuantity, renewalUnit, this))
        {
            final String error = getError();
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    completion.onPaymentOfferCreateCompletion(error, 0);
                }
            });
            return;
        }
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                completion.onPaymentOfferCreateCompletion(null, _tempPaymentOfferId);
            }
        });
    }

    private void handlePaymentOfferCancel(                   final int offerId,
                                                             Handler handler,
                                                             final AccountPaymentOfferCancelCompletion completion)
    {
        if (!login())
        {
            final String error = getError();
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    completion.onPaymentOfferCancelCompletion(error);
                }
            });
            cleanup();
            return;
        }
        if (!FrontendAccount.CtrlPaymentOfferCancel(_ctxCtrl, offerId))
        {
            final String error = getError();
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    completion.onPaymentOfferCancelCompletion(error);
                }
            });
            return;
        }
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                completion.onPaymentOfferCancelCompletion(null);
            }
        });
    }

    private void handlePaymentOfferGet(                   final Integer filterById,
                                                          final String filterByTokenCharge,
                                                          final String filterByTokenPayment,
                                                          Handler handler,
                                                          final AccountPaymentOfferGetCompletion completion)
    {
        if (!login())
        {
            final String error = getError();
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    completion.onPaymentOfferGetCompletion(error, null);
                }
            });
            cleanup();
            return;
        }
        // Must exist before CtrlPaymentOfferGet, because onCtrlPaymentOfferGet appends to it.
        _tempPaymentOfferList = new ArrayList<AccountPaymentOfferItem>();
        if (!FrontendAccount.CtrlPaymentOfferGet(_ctxCtrl, filterById, filterByTokenCharge, filterByTokenPayment, this))
        {
            final String error = getError();
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    completion.onPaymentOfferGetCompletion(error, null);
                }
            });
            return;
        }
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                completion.onPaymentOfferGetCompletion(null, _tempPaymentOfferList);
            }
        });
    }

    private void handlePaymentOrderGet(                   final Integer filterByOfferId,
                                                          Handler handler,
                                                          final AccountPaymentOrderGetCompletion completion)
    {
        if (!login())
        {
            final String error = getError();
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    completion.onPaymentOrderGetCompletion(error, null);
                }
            });
            cleanup();
            return;
        }
        // Must exist before CtrlPaymentOrderGet, because onCtrlPaymentOrderGet appends to it.
        _tempPaymentOrderList = new ArrayList<AccountPaymentOrderItem>();
        if (!FrontendAccount.CtrlPaymentOrderGet(_ctxCtrl, filterByOfferId, this))
        {
            final String error = getError();
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    completion.onPaymentOrderGetCompletion(error, null);
                }
            });
            return;
        }
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                completion.onPaymentOrderGetCompletion(null, _tempPaymentOrderList);
            }
        });
    }
	
	/**
	 * Can be called any number of times. It destroys the native context only when one exists and
	 * always leaves the handle at 0, so the next login() creates a new one.
	 */
	private void cleanup()
	{
		if (_ctxCtrl != 0)
			FrontendAccount.CtrlDestroy(_ctxCtrl);
		_ctxCtrl = 0;
	}
	
	/**
	 * An existing context is reused as it is; CtrlInit and CtrlLogin run only when there is none.
	 * If the login fails, the new context is left in place so getError() can read its message, and
	 * callers then call cleanup().
	 */
	private boolean login()
	{
		if (_ctxCtrl == 0)
		{
			_ctxCtrl = FrontendAccount.CtrlInit(_production);
			// Creation failed, so there is nothing to destroy, and getError() will report "Unknown
			// error".
			if (_ctxCtrl == 0)
				return false;
			// Without both credentials the context is used without logging in.
			if (_username != null &&
				_password != null &&
				!FrontendAccount.CtrlLogin(_ctxCtrl, _username, _password))
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Never returns null or an empty string. It falls back to "Unknown error" when there is no
	 * context or the native side gives no message.
	 */
	private String getError()
	{
		String error = "Unknown error";
		if (_ctxCtrl != 0)
		{
			String errorTmp = FrontendAccount.CtrlError(_ctxCtrl);
			if (errorTmp != null && errorTmp.length() > 0)
				error = errorTmp;
		}		
		return error;
	}

	/**
	 * Appends to the list created just before CtrlTagGet; ctime and atime are not kept in the
	 * item.
	 */
	@Override
	public void onCtrlTagGet(String group, String name, String value, long ctime,
			long atime)
	{
		_tempTagList.add(new AccountTagItem(group, name, value));
	}
	
	/**
	 * Appends to the list created just before CtrlPaymentItemGet.
	 */
	@Override
	public void onCtrlPaymentItemGet(String itemIdentifier, String name, int months)
	{
		_tempPaymentItemList.add(new AccountPaymentItemItem(itemIdentifier, name, months));
	}

    /**
     * Appends to the list created just before CtrlPaymentCurrencyGet.
     */
    @Override
    public void onCtrlPaymentCurrencyGet(String symbol, String name)
    {
        _tempPaymentCurrencyList.add(new AccountPaymentCurrencyItem(symbol, name));
    }

    /**
     * Appends to the list created just before CtrlPaymentPriceGet, keeping every reported field.
     */
    @Override
    public void onCtrlPaymentPriceGet(String itemIdentifier,
                                      String currencySymbol,
                                      int lengthQuantity,
                                      int lengthUnit,
                                      int renewalQuantity,
                                      int renewalUnit,
                                      int price,
                                      long ctime,
                                      long atime)
    {
        _tempPaymentPriceList.add(new AccountPaymentPriceItem(itemIdentifier, currencySymbol, lengthQuantity, lengthUnit, renewalQuantity, renewalUnit, price, ctime, atime));
    }

    /**
     * Stores the id reported for the offer made by the current CtrlPaymentOfferCreate call. A
     * later call within the same request overwrites it.
     */
    @Override
    public void onCtrlPaymentOfferCreate(int id)
    {
        _tempPaymentOfferId = id;
    }

    /**
     * Appends to the list created just before CtrlPaymentOfferGet.
     */
    @Override
    public void onCtrlPaymentOfferGet(int id,
                                      String itemIdentifier,
                                      String currencySymbol,
                                      int lengthQuantity,
                                      int lengthUnit,
                                      int renewalQuantity,
                                      int renewalUnit,
                                      int price,
                                      String tokenCharge,
                                      String tokenPayment,
                                      int status,
                                      long ctime)
    {
        AccountPaymentOfferItem item = new AccountPaymentOfferItem(id,
                itemIdentifier,
                currencySymbol,
                lengthQuantity,
                lengthUnit,
                renewalQuantity,
                renewalUnit,
                price,
                tokenCharge,
                tokenPayment,
                status,
                ctime);
        _tempPaymentOfferList.add(item);
    }

    /**
     * Appends to the list created just before CtrlPaymentOrderGet.
     */
    @Override
    public void onCtrlPaymentOrderGet(int offerId, int created, int sequence)
    {
        AccountPaymentOrderItem item = new AccountPaymentOrderItem(offerId, created, sequence);
        _tempPaymentOrderList.add(item);
    }
}
