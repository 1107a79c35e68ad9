/*
 * Gives one access point for LMS requests. A single shared instance holds the LmsService made by
 * ApiFactory. Each public method wraps one service call in an anonymous NetworkBoundDataHolder and
 * returns its LiveData of DataHolder. Most requests keep nothing locally: they return null from
 * loadFromDb and ignore saveCallResult. Only getUserInfo reads and writes the profile stored in
 * AccountManager, and it turns on caching. Arguments are captured as final parameters so the
 * anonymous subclasses can use them later, when createCall runs.
 */
package ru.edu.velmetia.mtimobile.v2.arch;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;

import ru.edu.velmetia.mtimobile.AccountManager;
import ru.edu.velmetia.mtimobile.v2.model.pojo.appversion.AppVersion;
import ru.edu.velmetia.mtimobile.v2.model.pojo.quiz.QuizAttemptStart;
import ru.edu.velmetia.mtimobile.v2.model.pojo.quizattemptslist.AttemptsList;
import ru.edu.velmetia.mtimobile.v2.model.pojo.useravatarupload.UploadUserAvatar;
import ru.edu.velmetia.mtimobile.v2.model.pojo.userinfo.Account;
import ru.edu.velmetia.mtimobile.v2.model.pojo.userinfo.InfoField;
import ru.edu.velmetia.mtimobile.v2.model.pojo.userinfo.UserInfo;
import ru.edu.velmetia.mtimobile.v2.model.pojo.userlastdiscussions.UserLastDiscussions;
import ru.edu.velmetia.mtimobile.v2.model.pojo.userlastposts.UserLastPosts;

public class LmsRepository
{
    /**
     * Set once in the constructor. Every request made through this instance uses this service, so
     * all of them carry the clientInfo given when the instance was first created.
     */
    private LmsService lmsService;
    private static LmsRepository lmsRepository;

    private LmsRepository(String clientInfo) {
        lmsService = ApiFactory.getLmsService(clientInfo);
    }

    /**
     * Creates the instance lazily under the class lock. clientInfo is used only on the first call
     * and later values are ignored; for example, getInstance("a") followed by getInstance("b")
     * still sends "a" in every header.
     */
    public static synchronized LmsRepository getInstance(String clientInfo) {
        if (lmsRepository == null) {
            lmsRepository = new LmsRepository(clientInfo);
        }
        return lmsRepository;
    }

    public LiveData<DataHolder<UserLastDiscussions>> getUserLastDiscussions(final String token, final int userId, final int page)
    {
        return new NetworkBoundDataHolder<UserLastDiscussions>()
        {
            @Override
            protected Call<UserLastDiscussions> createCall()
            {
                // A new Call is made each time this runs. The token, user id and page go out as
                // the wstoken, userid and page query values.
                return lmsService.userLastDiscussions(token, userId, page);
            }

            @Override
            protected MtiResponseValidator getValidator()
            {
                return new MtiResponseValidator();
            }

            @Override
            protected LiveData<UserLastDiscussions> loadFromDb() { return null; }

            @Override
            protected void saveCallResult(UserLastDiscussions item) {}
        }.getAsLiveData();
    }

    public LiveData<DataHolder<UserLastPosts>> getUserLastPosts(final String token, final int userId, final int page)
    {
        return new NetworkBoundDataHolder<UserLastPosts>()
        {

            @Override
            protected Call<UserLastPosts> createCall()
            {
                return lmsService.userLastPosts(token, userId, page);
            }

            @Override
            protected MtiResponseValidator getValidator()
            {
                return new MtiResponseValidator();
            }

            @Override
            protected LiveData<UserLastPosts> loadFromDb() { return null; }

            @Override
            protected void saveCallResult(UserLastPosts item) {}
        }.getAsLiveData();
    }

    /**
     * This request has no getValidator override, so the base class's default validation applies to
     * the upload reply.
     */
    public LiveData<DataHolder<UploadUserAvatar>> uploadUserAvatar(final String token, final File file)
    {
        return new NetworkBoundDataHolder<UploadUserAvatar>()
        {
            @Override
            protected Call<UploadUserAvatar> createCall()
            {
                final MultipartBody.Part body =
                        MultipartBody.Part.createFormData("avatar", file.getName(),
                                RequestBody.create(MediaType.parse("image/*"), file));

                return lmsService.uploadUserAvatar(token, body);
            }

            @Override
            protected LiveData<UploadUserAvatar> loadFromDb() { return null; }

            @Override
            protected void saveCallResult(UploadUserAvatar item) {}
        }.getAsLiveData();
    }

    public LiveData<DataHolder<AppVersion>> getAppVersion()
    {
        return new NetworkBoundDataHolder<AppVersion>()
        {
            @Override
            protected LiveData<AppVersion> loadFromDb() { return null; }

            @Override
            protected void saveCallResult(AppVersion item) {}

            @Override
            protected ResponseValidator getValidator()
            {
                // This is the only request here that uses the generic ResponseValidator typed to
                // AppVersion instead of MtiResponseValidator.
                return new ResponseValidator<AppVersion>();
            }

            @Override
            protected Call<AppVersion> createCall()
            {
                return lmsService.appVersion();
            }
        }.getAsLiveData();
    }

    public LiveData<DataHolder<UserInfo>> getUserInfo(final Context context, final String token)
    {
        return new NetworkBoundDataHolder<UserInfo>()
        {

            @Override
            protected LiveData<UserInfo> loadFromDb()
            {
                // Rebuilds a UserInfo from the values AccountManager keeps, in the same shape as a
                // server reply, mirroring what saveCallResult stores.
                UserInfo userInfo = new UserInfo();
                // These names are fully qualified because these model classes share names with the
                // imported userinfo.UserInfo. The account becomes the result, and this user object
                // goes inside params.
                ru.edu.velmetia.mtimobile.v2.model.pojo.Params params = new ru.edu.velmetia.mtimobile.v2.model.pojo.Params();
                ru.edu.velmetia.mtimobile.v2.model.pojo.UserInfo user = new ru.edu.velmetia.mtimobile.v2.model.pojo.UserInfo();
                Account account = new Account();

                int userId;
                try
                {
                    // Ids are stored as strings. A missing or non-numeric value such as "12a"
                    // throws, is printed, and falls back to 0.
                    userId = Integer.parseInt(AccountManager.getInstance().getId());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    userId = 0;
                }

                /////////////////////////////////////////////////////////////////////////////////
                /// Parse right data to Account object
                ///

                /////////////////////////////////////////////////////////////////////////////////
                Gson gson = new Gson();
                // The three lists are stored as JSON arrays. Gson returns null for a null string,
                // and the null checks below turn that into an empty list; for example, no stored
                // learnbooks gives an empty list rather than null.
                InfoField[] infoFields = gson.fromJson(AccountManager.getInstance().getInfoFields(), InfoField[].class);
                Integer[] learnbooks = gson.fromJson(AccountManager.getInstance().getLearnbooks(), Integer[].class);
                Integer[] unreadMessages = gson.fromJson(AccountManager.getInstance().getUnreadMessages(), Integer[].class);
                ///////////////////////////////////////////////////////////////////////////////////

                account.setId(userId);
                account.setToken(AccountManager.getInstance().getToken());
                account.setFirstname(AccountManager.getInstance().getFirstName());
                account.setLastname(AccountManager.getInstance().getLastName());
                account.setUsername(AccountManager.getInstance().getUserName());
                account.setImage(AccountManager.getInstance().getImageUri());
                account.setInfoFields(infoFields != null ? Arrays.asList(infoFields) : new ArrayList<InfoField>());
                account.setUserLearnbooks(learnbooks != null ? Arrays.asList(learnbooks) : new ArrayList<Integer>());
                // Unread helpdesk subjects live under params' user info, not the account, which is
                // the same place saveCallResult reads them from.
                user.setUnreadHelpdeskSubjects(unreadMessages != null ? Arrays.asList(unreadMessages) : new ArrayList<Integer>());
                params.setUserInfo(user);

                userInfo.setParams(params);
                userInfo.setResult(account);

                // setValue requires the main thread, so this override must be called there. The
                // returned LiveData already holds the rebuilt value.
                MutableLiveData<UserInfo> savedUserInfo = new MutableLiveData<>();
                savedUserInfo.setValue(userInfo);

                return savedUserInfo;
            }

            @Override
            protected void saveCallResult(UserInfo item)
            {
                // One try covers all the writes. If getResult() returns null, fields written before
                // that point stay and the rest are skipped. Unread subjects need params' user info.
                try
                {
                    // Values are written in the forms loadFromDb parses back: the id as a string
                    // and each list as JSON.
                    Gson gson = new Gson();

                    // General user information
                    AccountManager.getInstance().setId(context, Integer.toString(item.getResult().getId()));
                    AccountManager.getInstance().setToken(context, item.getResult().getToken());
                    AccountManager.getInstance().setImageUri(context, item.getResult().getImage());
                    AccountManager.getInstance().setUserName(context, item.getResult().getUsername());
                    AccountManager.getInstance().setFirstName(context, item.getResult().getFirstname());
                    AccountManager.getInstance().setLastName(context, item.getResult().getLastname());
                    // The info fields are stored as JSON so that loadFromDb can turn them back
                    // into an InfoField array.
                    AccountManager.getInstance().setInfoFields(context, gson.toJson(item.getResult().getInfoFields()));

                    // User unread helpdesk subjects
                    if (item.getParams() != null && item.getParams().getUserInfo() != null) {
                        AccountManager.getInstance().setUnreadMessages(context, gson.toJson(item.getParams().getUserInfo().getUnreadHelpdeskSubjects()));
                    }

                    // User learn books ids
                    AccountManager.getInstance().setLearnbooks(context, gson.toJson(item.getResult().getUserLearnbooks()));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            protected boolean shouldCache() {
                // getUserInfo is the only request in this class that overrides shouldCache. It
                // pairs that override with the working loadFromDb and saveCallResult above.
                return true;
            }

            @Override
            protected Call<UserInfo> createCall()
            {
                return lmsService.userInfo(token);
            }
        }.getAsLiveData();
    }

    public LiveData<DataHolder<QuizAttemptStart>> startQuizAttempt(final String token, final int quizId)
    {
        return new NetworkBoundDataHolder<QuizAttemptStart>()
        {

            @Override
            protected Call<QuizAttemptStart> createCall()
            {
                // quizId is sent as the quizid query value, next to the token.
                return lmsService.quizAttemptStart(token, quizId);
            }

            @Override
            protected MtiResponseValidator getValidator()
            {
                return new MtiResponseValidator();
            }

            @Override
            protected LiveData<QuizAttemptStart> loadFromDb() { return null; }

            @Override
            protected void saveCallResult(QuizAttemptStart item) {}
        }.getAsLiveData();
    }

    public LiveData<DataHolder<AttemptsList>> finishQuizAttempt(final String token, final String attemptResult)
    {
        return new NetworkBoundDataHolder<AttemptsList>()
        {

            @Override
            protected Call<AttemptsList> createCall()
            {
                // attemptResult is posted as the form field attempt_result, while the token stays
                // in the query string.
                return lmsService.quizProcessAttempt(token, attemptResult);
            }

            @Override
            protected ResponseValidator getValidator()
            {
                // The declared return type is the base ResponseValidator, but it supplies the same
                // MtiResponseValidator as the other quiz and user-history requests.
                return new MtiResponseValidator();
            }

            @Override
            protected LiveData<AttemptsList> loadFromDb() { return null; }

            @Override
            protected void saveCallResult(AttemptsList item) {}
        }.getAsLiveData();
    }
}
