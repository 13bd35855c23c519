/*
 * Supplies the fixed wording of a blood chit and picks the text and translations a caller gets for
 * a nationality and an AOR. Data flows one way: the English source string and the three
 * translation lists are gathered into americanTemplate, which is the only value in
 * bloodChitTemplates, and getBloodChitText reads both of those at call time. Every value here is a
 * top-level val, so the initializers run once, top to bottom, when the file's code is first used.
 * A value must therefore be declared above any initializer that reads it. The function is the only
 * code that selects among the data.
 */
package com.quamevio.bastion.bloodchit

import com.quamevio.bastion.core.profile.AOR
import com.quamevio.bastion.core.profile.BloodChitNationality

/**
 * This is one String built from several literals joined with +. Each piece except the last ends in
 * a space, so dropping a trailing space runs two sentences together. It becomes
 * americanTemplate.sourceText, which getBloodChitText returns as the first element of its pair for
 * every nationality except CUSTOM, whatever the AOR. The translation lists below render this same
 * message, so a change in meaning here is not carried into them and each one has to be edited as
 * well.
 */
val americanBloodChitSourceText =
    "I am an American and do not speak your language. " +
    "I will not harm you! I bear no malice toward your people. " +
    "My friend, please provide me food, shelter, water and necessary medical attention. " +
    "Also, please provide safe passage to the nearest friendly forces of " +
    "any country supporting the Americans and their allies. " +
    "You may be rewarded for assisting me. " +
    "Providing me with a way to contact you may help ensure you receive any award."

/**
 * Each TranslatedMessage here gets three strings by position: the language's name in English, the
 * language's name in its own script, and the whole translated message. The arguments are
 * positional, so swapping the first two still compiles but labels the entry wrongly; keep that
 * order when adding a language. getBloodChitText hands back this exact list in this order, so a
 * caller asking for AOR.EUCOM receives 17 messages, from Russian first to Georgian last. An entry
 * written as one long literal and an entry joined with + both give a single String per message.
 */
val eucomTranslations = listOf(
    TranslatedMessage(
        "Russian", "Русский",
        "Я американец и не говорю на вашем языке. Я не причиню вам вреда! Я не питаю никакой злобы к вашему народу. Друг мой, пожалуйста, обеспечьте меня едой, кровом, водой и необходимой медицинской помощью. Также прошу обеспечить мне безопасный проход к ближайшим дружественным силам любой страны, поддерживающей американцев и их союзников. Вы можете быть вознаграждены за помощь мне. Предоставление мне способа связаться с вами может помочь убедиться, что вы получите вознаграждение."
    ),
    TranslatedMessage(
        "Ukrainian", "Українська",
        "Я американець і не розмовляю вашою мовою. Я не завдам вам шкоди! Я не маю жодного злого умислу щодо вашого народу. Друже, будь ласка, забезпечте мене їжею, прихистком, водою та необхідною медичною допомогою. Також прошу забезпечити мені безпечний прохід до найближчих дружніх сил будь-якої країни, що підтримує американців та їхніх союзників. Ви можете отримати винагороду за допомогу мені. Надання мені можливості зв'язатися з вами може допомогти забезпечити отримання будь-якої винагороди."
    ),
    TranslatedMessage(
        "German", "Deutsch",
        "Ich bin Amerikaner und spreche Ihre Sprache nicht. " +
        "Ich werde Ihnen keinen Schaden zufügen! Ich hege keine bösen Absichten gegenüber Ihrem Volk. " +
        "Mein Freund, bitte versorgen Sie mich mit Nahrung, Unterkunft, Wasser und notwendiger medizinischer Versorgung. " +
        "Bitte ermöglichen Sie mir auch einen sicheren Durchgang zu den nächsten befreundeten Streitkräften jedes Landes, " +
        "das Amerika und seine Verbündeten unterstützt. Sie können für Ihre Hilfe belohnt werden. " +
        "Wenn Sie mir eine Möglichkeit geben, Sie zu kontaktieren, kann dies dazu beitragen sicherzustellen, dass Sie eine Belohnung erhalten."
    ),
    TranslatedMessage(
        "French", "Français",
        "Je suis américain et ne parle pas votre langue. Je ne vous ferai aucun mal ! " +
        "Je n'ai aucune mauvaise intention envers votre peuple. " +
        "Mon ami, veuillez me fournir de la nourriture, un abri, de l'eau et les soins médicaux nécessaires. " +
        "Veuillez également m'assurer un passage sûr vers les forces amies les plus proches de tout pays soutenant les Américains et leurs alliés. " +
        "Vous pourrez être récompensé pour m'avoir aidé. Me fournir un moyen de vous contacter peut aider à garantir que vous recevrez une récompense."
    ),
    TranslatedMessage(
        "Polish", "Polski",
        "Jestem Amerykaninem i nie mówię w waszym języku. Nie skrzywdzę was! " +
        "Nie żywię żadnej wrogości wobec waszego narodu. " +
        "Przyjacielu, proszę zapewnij mi jedzenie, schronienie, wodę i niezbędną opiekę medyczną. " +
        "Proszę również zapewnij mi bezpieczne przejście do najbliższych sił przyjaznych dowolnego kraju wspierającego Amerykanów i ich sojuszników. " +
        "Możesz zostać nagrodzony za pomoc mi. Podanie mi sposobu kontaktu z tobą może pomóc zapewnić, że otrzymasz nagrodę."
    ),
    TranslatedMessage(
        "Romanian", "Română",
        "Sunt american și nu vorbesc limba dumneavoastră. Nu vă voi face rău! " +
        "Nu am nicio ostilitate față de poporul dumneavoastră. " +
        "Prietene, vă rog să-mi oferiți hrană, adăpost, apă și îngrijire medicală necesară. " +
        "De asemenea, vă rog să-mi asigurați trecere în siguranță la cele mai apropiate forțe prietenoase ale oricărei țări care sprijină americanii și aliații lor. " +
        "Puteți fi răsplătit pentru că m-ați ajutat. Oferindu-mi un mod de a vă contacta poate ajuta la asigurarea că veți primi o recompensă."
    ),
    TranslatedMessage(
        "Turkish", "Türkçe",
        "Ben bir Amerikalıyım ve dilinizi konuşmuyorum. Size zarar vermeyeceğim! " +
        "Halkınıza karşı hiçbir kötü niyetim yok. " +
        "Dostum, lütfen bana yiyecek, barınak, su ve gerekli tıbbi yardım sağlayın. " +
        "Ayrıca, Amerikalıları ve müttefiklerini destekleyen herhangi bir ülkenin en yakın dost kuvvetlerine güvenli geçiş sağlamanızı da rica ediyorum. " +
        "Bana yardımınız için ödüllendirilebilirsiniz. Benimle iletişime geçmenin bir yolunu sağlamanız, ödülünüzü almanızı sağlamaya yardımcı olabilir."
    ),
    TranslatedMessage(
        "Arabic", "العربية",
        "أنا أمريكي ولا أتحدث لغتكم. لن أؤذيكم! لا أحمل أي نية عدائية تجاه شعبكم. " +
        "صديقي، أرجو أن تزودني بالطعام والمأوى والماء والرعاية الطبية اللازمة. " +
        "كما أرجو أن تؤمن لي مروراً آمناً إلى أقرب قوات صديقة لأي دولة تدعم الأمريكيين وحلفاءهم. " +
        "قد تكون مكافأً على مساعدتي. إتاحة طريقة للتواصل معك قد تساعد في ضمان حصولك على أي مكافأة."
    ),
    TranslatedMessage(
        "Italian", "Italiano",
        "Sono americano e non parlo la vostra lingua. Non vi farò del male! " +
        "Non nutro alcuna ostilità verso il vostro popolo. " +
        "Amico mio, ti prego di fornirmi cibo, riparo, acqua e le cure mediche necessarie. " +
        "Ti prego anche di garantirmi un passaggio sicuro verso le forze amiche più vicine di qualsiasi paese che sostiene gli americani e i loro alleati. " +
        "Potreste essere ricompensati per avermi aiutato. Fornirmi un modo per contattarvi potrebbe aiutare a garantire che riceviate qualsiasi ricompensa."
    ),
    TranslatedMessage(
        "Spanish", "Español",
        "Soy americano y no hablo su idioma. ¡No le haré ningún daño! " +
        "No tengo ninguna mala intención hacia su pueblo. " +
        "Amigo mío, por favor proporcióneme comida, refugio, agua y atención médica necesaria. " +
        "También, por favor proporcione paso seguro a las fuerzas amigas más cercanas de cualquier país que apoye a los americanos y sus aliados. " +
        "Puede ser recompensado por ayudarme. Proporcionarme una forma de contactarle puede ayudar a garantizar que reciba cualquier recompensa."
    ),
    TranslatedMessage(
        "Greek", "Ελληνικά",
        "Είμαι Αμερικανός και δεν μιλώ τη γλώσσα σας. Δεν θα σας βλάψω! " +
        "Δεν τρέφω καμία κακόβουλη πρόθεση απέναντι στον λαό σας. " +
        "Φίλε μου, παρακαλώ παρέχετέ μου τροφή, καταφύγιο, νερό και αναγκαία ιατρική φροντίδα. " +
        "Επίσης, παρακαλώ εξασφαλίστε ασφαλή διέλευση στις πλησιέστερες φιλικές δυνάμεις οποιασδήποτε χώρας που υποστηρίζει τους Αμερικανούς και τους συμμάχους τους. " +
        "Μπορεί να ανταμειφθείτε για τη βοήθειά σας. Η παροχή ενός τρόπου επικοινωνίας μαζί σας μπορεί να βοηθήσει στη διασφάλιση ότι θα λάβετε οποιαδήποτε αμοιβή."
    ),
    TranslatedMessage(
        "Hungarian", "Magyar",
        "Amerikai vagyok, és nem beszélem a nyelvét. Nem fogom megbántani! " +
        "Semmiféle rossz szándékom nincs az ön népe iránt. " +
        "Barátom, kérem, biztosítson számomra ételt, szállást, vizet és szükséges orvosi ellátást. " +
        "Kérem azt is, hogy biztosítson biztonságos átjárást a legközelebbi baráti erőkhöz bármely olyan ország részéről, amely támogatja az amerikaiakat és szövetségeseiket. " +
        "Megjutalmazhatják a segítségéért. Ha megad nekem egy módot arra, hogy kapcsolatba lépjek Önnel, az segíthet abban, hogy megkapja az esetleges jutalmat."
    ),
    TranslatedMessage(
        "Serbian", "Српски",
        "Ја сам Американац и не говорим ваш језик. Нећу вам наудити! " +
        "Немам никакву злу намеру према вашем народу. " +
        "Пријатељу, молим вас да ми обезбедите храну, склониште, воду и неопходну медицинску помоћ. " +
        "Такође, молим вас да ми обезбедите безбедан пролаз до најближих пријатељских снага било које земље која подржава Американце и њихове савезнике. " +
        "Можда ћете бити награђени за помоћ. Пружање мне начина да вас контактирам може помоћи да осигурате да добијете награду."
    ),
    TranslatedMessage(
        "Bulgarian", "Български",
        "Аз съм американец и не говоря вашия език. Няма да ви причиня вреда! " +
        "Не изпитвам никаква злоба към вашия народ. " +
        "Приятелю, моля, осигурете ми храна, подслон, вода и необходима медицинска помощ. " +
        "Моля също да ми осигурите безопасен проход до най-близките приятелски сили на всяка страна, подкрепяща американците и техните съюзници. " +
        "Може да бъдете възнаградени за помощта ми. Предоставянето на начин за връзка с вас може да помогне да се гарантира, че ще получите награда."
    ),
    TranslatedMessage(
        "Norwegian", "Norsk",
        "Jeg er amerikaner og snakker ikke språket ditt. Jeg vil ikke skade deg! " +
        "Jeg har ingen ondsinnede hensikter overfor ditt folk. " +
        "Venn, vær vennlig og gi meg mat, ly, vann og nødvendig medisinsk hjelp. " +
        "Gi meg også sikker passasje til de nærmeste vennligsinnede styrkene i ethvert land som støtter amerikanerne og deres allierte. " +
        "Du kan bli belønnet for å hjelpe meg. Å gi meg en måte å kontakte deg på kan bidra til å sikre at du mottar en belønning."
    ),
    TranslatedMessage(
        "Dutch", "Nederlands",
        "Ik ben Amerikaan en spreek uw taal niet. Ik zal u geen kwaad doen! " +
        "Ik koester geen kwade bedoelingen jegens uw volk. " +
        "Vriend, gelieve mij te voorzien van voedsel, onderdak, water en noodzakelijke medische zorg. " +
        "Geef mij ook vrij en veilig doorgang naar de dichtstbijzijnde vriendelijke troepen van elk land dat de Amerikanen en hun bondgenoten steunt. " +
        "U kunt beloond worden voor het helpen van mij. Door mij een manier te geven om contact met u op te nemen, kunt u ervoor zorgen dat u een beloning ontvangt."
    ),
    TranslatedMessage(
        "Georgian", "ქართული",
        "მე ამერიკელი ვარ და თქვენს ენაზე არ ვლაპარაკობ. მე თქვენ ზიანს არ მივაყენებ! " +
        "მე თქვენი ხალხის მიმართ ბოროტი განზრახვა არ მაქვს. " +
        "მეგობარო, გთხოვ მომცეთ საკვები, თავშესაფარი, წყალი და საჭირო სამედიცინო დახმარება. " +
        "ასევე გთხოვ, უზრუნველყოთ ჩემთვის უსაფრთხო გასვლა ამერიკელების და მათი მოკავშირეების მხარდამჭერი ნებისმიერი ქვეყნის უახლოეს მეგობრულ ძალებთან. " +
        "შეიძლება დაჯილდოვდეთ ჩემი დახმარებისათვის. ჩემთან დაკავშირების საშუალების მოწოდება შეიძლება დაეხმაროს იმის უზრუნველყოფას, რომ მიიღებთ ნებისმიერ ჯილდოს."
    )
)

/**
 * getBloodChitText returns these ten messages for AOR.AFRICOM. The French and Arabic entries have
 * the same text as the matching entries in eucomTranslations, but they are written out a second
 * time as separate objects. A change of wording must therefore be made in both lists, or the two
 * AORs will show different texts for the same language. The Hausa and Afrikaans entries pass the
 * same string as both first and second argument, because the English and native names of those
 * languages match. Pieces joined with + end in a space except the last, as in the other lists.
 */
val africomTranslations = listOf(
    TranslatedMessage(
        "French", "Français",
        "Je suis américain et ne parle pas votre langue. Je ne vous ferai aucun mal ! " +
        "Je n'ai aucune mauvaise intention envers votre peuple. " +
        "Mon ami, veuillez me fournir de la nourriture, un abri, de l'eau et les soins médicaux nécessaires. " +
        "Veuillez également m'assurer un passage sûr vers les forces amies les plus proches de tout pays soutenant les Américains et leurs alliés. " +
        "Vous pourrez être récompensé pour m'avoir aidé. Me fournir un moyen de vous contacter peut aider à garantir que vous recevrez une récompense."
    ),
    TranslatedMessage(
        "Arabic", "العربية",
        "أنا أمريكي ولا أتحدث لغتكم. لن أؤذيكم! لا أحمل أي نية عدائية تجاه شعبكم. " +
        "صديقي، أرجو أن تزودني بالطعام والمأوى والماء والرعاية الطبية اللازمة. " +
        "كما أرجو أن تؤمن لي مروراً آمناً إلى أقرب قوات صديقة لأي دولة تدعم الأمريكيين وحلفاءهم. " +
        "قد تكون مكافأً على مساعدتي. إتاحة طريقة للتواصل معك قد تساعد في ضمان حصولك على أي مكافأة."
    ),
    TranslatedMessage(
        "Swahili", "Kiswahili",
        "Mimi ni Mmarekani na sizungumzi lugha yenu. Sitawadhuru! Sina nia mbaya yoyote dhidi ya watu wenu. " +
        "Rafiki yangu, tafadhali nipe chakula, makazi, maji na huduma ya matibabu inayohitajika. " +
        "Pia, tafadhali nihakikishie njia salama hadi kwa vikosi rafiki vilivyo karibu zaidi vya nchi yoyote inayowaunga mkono Wamarekani na washirika wao. " +
        "Unaweza kupewa zawadi kwa kunisaidia. Kunipa njia ya kuwasiliana nawe kunaweza kusaidia kuhakikisha unapokea zawadi yoyote."
    ),
    TranslatedMessage(
        "Hausa", "Hausa",
        "Ni Ba'amurke ne kuma ban iya yarenku ba. Ba zan cutar da ku ba! Ba ni da wata mugunta a zuciyata ga mutanenku. " +
        "Abokina, don Allah ka ba ni abinci, mafaka, ruwa da kulawar lafiya da ake bukata. " +
        "Haka kuma, don Allah ka tabbatar min da hanyar wucewa lafiya zuwa mafi kusancin sojojin abokai na kowace kasa da ke goyon bayan Amurkawa da abokansu. " +
        "Za a iya ba ka lada saboda taimaka min. Ba ni hanyar tuntubar ka zai iya taimakawa wajen tabbatar da cewa ka samu duk wani lada."
    ),
    TranslatedMessage(
        "Amharic", "አማርኛ",
        "እኔ አሜሪካዊ ነኝ ቋንቋችሁንም አልናገርም። አልጎዳችሁም! በሕዝባችሁ ላይ ምንም ክፋት የለኝም። ወዳጄ፣ እባክህ ምግብ፣ መጠለያ፣ ውሃ እና አስፈላጊውን የሕክምና እርዳታ ስጠኝ። እንዲሁም አሜሪካውያንንና አጋሮቻቸውን ለሚደግፍ ለማንኛውም ሀገር በቅርብ ወዳሉ ወዳጅ ኃይሎች ደህንነቱ የተጠበቀ መተላለፊያ አመቻችልኝ። ስለረዳኸኝ ሽልማት ልታገኝ ትችላለህ። እንዴት እንደማገኝህ መንገድ መስጠትህ ማንኛውንም ሽልማት እንድታገኝ ለማረጋገጥ ሊረዳ ይችላል።"
    ),
    TranslatedMessage(
        "Somali", "Soomaali",
        "Waxaan ahay Maraykan oo luqaddiinna kuma hadlo. Wax dhib ah idinma gaarsiin doono! " +
        "Wax xumaan ah uma hayo dadkiinna. Saaxiibkay, fadlan i sii cunto, hoy, biyo iyo daryeel caafimaad oo lagama maarmaan ah. " +
        "Sidoo kale, fadlan ii suurtageli marin ammaan ah oo aan ku gaaro ciidamada saaxiibada ah ee ugu dhow ee dal kasta oo taageeraya Maraykanka iyo xulafadooda. " +
        "Waxaa laga yaabaa in lagugu abaalmariyo caawimaaddaada. In aad i siiso si aan kuula soo xiriiro ayaa kaa caawin kara in la hubiyo inaad heshid abaalmarin kasta."
    ),
    TranslatedMessage(
        "Oromo", "Afaan Oromoo",
        "Ani Ameerikaadha; afaan keessan hin dubbadhu. Isin hin miidhu! " +
        "Saba keessan irratti hammeenya tokko illee hin qabu. " +
        "Yaa michuu koo, maaloo nyaata, iddoo bultii, bishaanii fi yaala fayyaa barbaachisaa naa kenni. " +
        "Akkasumas, maaloo gara humnoota michuu biyya kamiyyuu kan Ameerikaanotaa fi michoota isaanii deggeran kan dhiyoo jiranitti karaa nagaa naa mijeessi. " +
        "Na gargaaruu keetiif badhaasni siif kennamuu danda'a. Akka ani si quunnamu karaa naaf kennuun kee badhaasa kamiyyuu akka argattu mirkaneessuu gargaaruu danda'a."
    ),
    TranslatedMessage(
        "Portuguese", "Português",
        "Sou americano e não falo a sua língua. Não lhe farei mal! " +
        "Não tenho nenhuma má intenção para com o seu povo. " +
        "Meu amigo, por favor forneça-me comida, abrigo, água e os cuidados médicos necessários. " +
        "Por favor, garanta também passagem segura até às forças amigas mais próximas de qualquer país que apoie os americanos e os seus aliados. " +
        "Poderá ser recompensado por me ajudar. Fornecer-me uma forma de o contactar pode ajudar a garantir que receberá qualquer recompensa."
    ),
    TranslatedMessage(
        "Afrikaans", "Afrikaans",
        "Ek is 'n Amerikaner en praat nie u taal nie. Ek sal u nie leed aandoen nie! " +
        "Ek koester geen kwaadwilligheid teenoor u mense nie. " +
        "My vriend, verskaf my asseblief kos, skuiling, water en nodige mediese sorg. " +
        "Verskaf my ook asseblief veilige deurgang na die naaste vriendelike magte van enige land wat die Amerikaners en hul bondgenote steun. " +
        "U kan beloon word omdat u my gehelp het. Om my 'n manier te gee om u te kontak, kan help verseker dat u enige beloning ontvang."
    ),
    TranslatedMessage(
        "Zulu", "isiZulu",
        "NgingumMelika futhi angilukhulumi ulimi lwakho. Ngeke ngikulimaze! Anginanzondo ngabantu bakini. " +
        "Mngane wami, ngicela unginike ukudla, indawo yokukhosela, amanzi kanye nosizo lwezokwelapha oludingekayo. " +
        "Futhi, ngicela ungivumele ngidlule ngokuphepha ngiye emabuthweni angabangane aseduze anoma yiliphi izwe elisekela amaMelika kanye nabangane bawo. " +
        "Ungase uvuzwe ngokungisiza. Ukunginika indlela yokuxhumana nawe kungasiza ukuqinisekisa ukuthi uthola noma yimuphi umvuzo."
    )
)

/**
 * getBloodChitText returns these fourteen messages for AOR.INDOPACOM. Simplified and traditional
 * Chinese are two separate entries, told apart only by their first and second arguments. The
 * Chinese and Japanese pieces are joined with no trailing space, since those scripts do not put
 * spaces between sentences. The space-separated languages that are split into pieces, such as
 * Tagalog, Indonesian and Malay, keep a trailing space on every piece but the last. The other
 * entries, from Korean through Burmese and the Hindi and Bengali entries, are single literals, so
 * they need no joining.
 */
val indopacomTranslations = listOf(
    TranslatedMessage(
        "Chinese (Simplified)", "简体中文",
        "我是美国人，不会说你们的语言。我不会伤害你们！我对你们的人民没有任何恶意。" +
        "朋友，请给我食物、住所、饮水和必要的医疗救助。另外，请帮助我安全前往支持美国人及其盟友的任何国家最近的友军。" +
        "你可能会因帮助我而获得酬谢。请给我留下与你联系的方式，以便确保你能收到酬谢。"
    ),
    TranslatedMessage(
        "Chinese (Traditional)", "繁體中文",
        "我是美國人，不會說你們的語言。我不會傷害你們！我對你們的人民沒有任何惡意。" +
        "朋友，請給我食物、住所、飲水和必要的醫療救助。另外，請幫助我安全前往支持美國人及其盟友的任何國家最近的友軍。" +
        "你可能會因幫助我而獲得酬謝。請給我留下與你聯繫的方式，以便確保你能收到酬謝。"
    ),
    TranslatedMessage(
        "Japanese", "日本語",
        "私はアメリカ人で、あなたの言葉を話せません。あなたに危害を加えることはありません！" +
        "あなたの国の人々に悪意は一切ありません。友よ、どうか食べ物、住まい、水、そして必要な医療を与えてください。" +
        "また、アメリカ人とその同盟国を支援するいずれかの国の最も近い友軍まで、安全に通行できるようご協力ください。" +
        "私を助けたことで報酬が支払われるかもしれません。あなたと連絡を取る方法を教えていただければ、報酬を確実に受け取る助けになるでしょう。"
    ),
    TranslatedMessage(
        "Korean", "한국어",
        "저는 미국인이며 당신의 언어를 하지 못합니다. 저는 당신을 해치지 않습니다! 당신의 국민에게 어떤 악의도 없습니다. 친구여, 부디 저에게 음식과 쉴 곳, 물, 그리고 필요한 치료를 제공해 주십시오. 또한 미국인과 그 동맹국을 지원하는 어느 나라든 가장 가까운 우군 부대까지 안전하게 갈 수 있도록 도와주십시오. 저를 도와주시면 보상을 받으실 수 있습니다. 당신과 연락할 방법을 알려 주시면 보상을 확실히 받는 데 도움이 될 것입니다."
    ),
    TranslatedMessage(
        "Vietnamese", "Tiếng Việt",
        "Tôi là người Mỹ và không nói được ngôn ngữ của bạn. Tôi sẽ không làm hại bạn! Tôi không có ác ý với người dân của bạn. Bạn ơi, xin hãy cho tôi thức ăn, chỗ ở, nước uống và sự chăm sóc y tế cần thiết. Ngoài ra, xin hãy giúp tôi đi an toàn đến lực lượng thân thiện gần nhất của bất kỳ quốc gia nào ủng hộ người Mỹ và các đồng minh của họ. Bạn có thể được thưởng vì đã giúp tôi. Việc cho tôi cách liên lạc với bạn có thể giúp bảo đảm bạn nhận được phần thưởng."
    ),
    TranslatedMessage(
        "Thai", "ไทย",
        "ผมเป็นคนอเมริกันและพูดภาษาของท่านไม่ได้ ผมจะไม่ทำร้ายท่าน! ผมไม่มีเจตนาร้ายต่อประชาชนของท่าน เพื่อนเอ๋ย โปรดให้อาหาร ที่พัก น้ำ และการรักษาพยาบาลที่จำเป็นแก่ผมด้วย และโปรดช่วยให้ผมเดินทางอย่างปลอดภัยไปยังกองกำลังฝ่ายมิตรที่ใกล้ที่สุดของประเทศใด ๆ ที่สนับสนุนชาวอเมริกันและพันธมิตร ท่านอาจได้รับรางวัลตอบแทนสำหรับการช่วยเหลือผม การให้วิธีติดต่อท่านแก่ผมอาจช่วยให้มั่นใจว่าท่านจะได้รับรางวัล"
    ),
    TranslatedMessage(
        "Lao", "ລາວ",
        "ຂ້ອຍເປັນຄົນອາເມຣິກັນ ແລະ ເວົ້າພາສາຂອງທ່ານບໍ່ໄດ້. ຂ້ອຍຈະບໍ່ທຳຮ້າຍທ່ານ! ຂ້ອຍບໍ່ມີເຈດຕະນາຮ້າຍຕໍ່ປະຊາຊົນຂອງທ່ານ. ເພື່ອນເອີຍ ກະລຸນາໃຫ້ອາຫານ ທີ່ພັກ ນ້ຳ ແລະ ການປິ່ນປົວທາງການແພດທີ່ຈຳເປັນແກ່ຂ້ອຍແດ່. ນອກຈາກນີ້ ກະລຸນາຊ່ວຍໃຫ້ຂ້ອຍເດີນທາງຢ່າງປອດໄພໄປຫາກອງກຳລັງຝ່າຍມິດທີ່ໃກ້ທີ່ສຸດຂອງປະເທດໃດກໍໄດ້ທີ່ສະໜັບສະໜູນຊາວອາເມຣິກັນ ແລະ ພັນທະມິດຂອງເຂົາເຈົ້າ. ທ່ານອາດຈະໄດ້ຮັບລາງວັນສຳລັບການຊ່ວຍເຫຼືອຂ້ອຍ. ການບອກວິທີຕິດຕໍ່ຫາທ່ານໃຫ້ຂ້ອຍ ອາດຊ່ວຍຮັບປະກັນວ່າທ່ານຈະໄດ້ຮັບລາງວັນ."
    ),
    TranslatedMessage(
        "Khmer", "ខ្មែរ",
        "ខ្ញុំជាជនជាតិអាមេរិកាំង ហើយមិនចេះនិយាយភាសារបស់អ្នកទេ។ ខ្ញុំនឹងមិនធ្វើបាបអ្នកឡើយ! ខ្ញុំគ្មានចេតនាអាក្រក់ចំពោះប្រជាជនរបស់អ្នកទេ។ មិត្តអើយ សូមផ្តល់អាហារ ទីជម្រក ទឹក និងការព្យាបាលវេជ្ជសាស្ត្រចាំបាច់ដល់ខ្ញុំផង។ ព្រមទាំងសូមជួយឱ្យខ្ញុំធ្វើដំណើរដោយសុវត្ថិភាពទៅកាន់កងកម្លាំងមិត្តដែលនៅជិតបំផុតនៃប្រទេសណាមួយដែលគាំទ្រជនជាតិអាមេរិកាំង និងសម្ព័ន្ធមិត្តរបស់ពួកគេ។ អ្នកអាចទទួលបានរង្វាន់សម្រាប់ការជួយខ្ញុំ។ ការប្រាប់ខ្ញុំពីរបៀបទាក់ទងអ្នក អាចជួយធានាថាអ្នកនឹងទទួលបានរង្វាន់។"
    ),
    TranslatedMessage(
        "Burmese", "မြန်မာ",
        "ကျွန်ုပ်သည် အမေရိကန်လူမျိုးဖြစ်ပြီး သင်တို့၏ဘာသာစကားကို မပြောတတ်ပါ။ သင်တို့ကို ဘေးအန္တရာယ်မပြုပါ! သင်တို့၏ပြည်သူများအပေါ် မည်သည့်ရန်ငြိုးမျှ မရှိပါ။ မိတ်ဆွေ၊ ကျေးဇူးပြု၍ အစားအစာ၊ နေစရာ၊ ရေနှင့် လိုအပ်သော ဆေးကုသမှုကို ပေးပါ။ ထို့အပြင် အမေရိကန်များနှင့် ၎င်းတို့၏မဟာမိတ်များကို ထောက်ခံသော မည်သည့်နိုင်ငံ၏ အနီးဆုံးမိတ်ဆွေတပ်ဖွဲ့များထံသို့ ဘေးကင်းစွာ သွားရောက်နိုင်ရန် ကူညီပေးပါ။ ကျွန်ုပ်ကို ကူညီသည့်အတွက် ဆုလာဘ်ရရှိနိုင်ပါသည်။ သင့်ကို ဆက်သွယ်ရန်နည်းလမ်းကို ပေးထားလျှင် ဆုလာဘ်ရရှိရေး သေချာစေရန် အထောက်အကူဖြစ်နိုင်ပါသည်။"
    ),
    TranslatedMessage(
        "Tagalog", "Tagalog",
        "Ako ay Amerikano at hindi ko alam ang inyong wika. Hindi ko kayo sasaktan! Wala akong masamang hangarin sa inyong mga kababayan. " +
        "Kaibigan, pakibigyan po ako ng pagkain, masisilungan, tubig at kinakailangang lunas medikal. " +
        "Gayundin, pakitulungan po akong makarating nang ligtas sa pinakamalapit na pwersang kaibigan ng alinmang bansang sumusuporta sa mga Amerikano at kanilang mga kaalyado. " +
        "Maaari kayong gantimpalaan sa pagtulong sa akin. Ang pagbibigay sa akin ng paraan upang makipag-ugnayan sa inyo ay makatutulong upang matiyak na matatanggap ninyo ang anumang gantimpala."
    ),
    TranslatedMessage(
        "Indonesian", "Bahasa Indonesia",
        "Saya orang Amerika dan tidak bisa berbicara bahasa Anda. Saya tidak akan menyakiti Anda! " +
        "Saya tidak memiliki niat jahat terhadap rakyat Anda. " +
        "Kawan, tolong beri saya makanan, tempat berlindung, air, dan perawatan medis yang diperlukan. " +
        "Selain itu, tolong bantu saya melewati jalan yang aman menuju pasukan sahabat terdekat dari negara mana pun yang mendukung orang Amerika dan sekutunya. " +
        "Anda mungkin akan diberi imbalan karena membantu saya. Memberi saya cara untuk menghubungi Anda dapat membantu memastikan Anda menerima imbalan tersebut."
    ),
    TranslatedMessage(
        "Malay", "Bahasa Melayu",
        "Saya orang Amerika dan tidak boleh bertutur dalam bahasa anda. Saya tidak akan mencederakan anda! " +
        "Saya tiada sebarang niat jahat terhadap rakyat anda. " +
        "Sahabat, tolong berikan saya makanan, tempat berteduh, air dan rawatan perubatan yang diperlukan. " +
        "Selain itu, tolong bantu saya melalui laluan selamat ke pasukan sahabat terdekat mana-mana negara yang menyokong rakyat Amerika dan sekutu mereka. " +
        "Anda mungkin diberi ganjaran kerana membantu saya. Memberi saya cara untuk menghubungi anda boleh membantu memastikan anda menerima sebarang ganjaran."
    ),
    TranslatedMessage(
        "Hindi", "हिन्दी",
        "मैं एक अमेरिकी हूँ और आपकी भाषा नहीं बोल सकता। मैं आपको कोई नुकसान नहीं पहुँचाऊँगा! आपके लोगों के प्रति मेरे मन में कोई दुर्भावना नहीं है। मित्र, कृपया मुझे भोजन, आश्रय, पानी और आवश्यक चिकित्सा सहायता प्रदान करें। साथ ही, कृपया अमेरिकियों और उनके सहयोगियों का समर्थन करने वाले किसी भी देश की निकटतम मित्र सेनाओं तक मुझे सुरक्षित पहुँचने में मदद करें। मेरी सहायता करने के लिए आपको पुरस्कृत किया जा सकता है। मुझे आपसे संपर्क करने का कोई तरीका देने से यह सुनिश्चित करने में मदद मिल सकती है कि आपको पुरस्कार मिले।"
    ),
    TranslatedMessage(
        "Bengali", "বাংলা",
        "আমি একজন আমেরিকান এবং আপনাদের ভাষা বলতে পারি না। আমি আপনাদের কোনো ক্ষতি করব না! আপনাদের জনগণের প্রতি আমার কোনো বিদ্বেষ নেই। বন্ধু, দয়া করে আমাকে খাবার, আশ্রয়, পানি এবং প্রয়োজনীয় চিকিৎসা দিন। এছাড়া, দয়া করে আমেরিকান ও তাদের মিত্রদের সমর্থনকারী যেকোনো দেশের নিকটতম বন্ধুভাবাপন্ন বাহিনীর কাছে নিরাপদে পৌঁছাতে আমাকে সাহায্য করুন। আমাকে সাহায্য করার জন্য আপনি পুরস্কৃত হতে পারেন। আপনার সঙ্গে যোগাযোগের উপায় জানালে তা আপনার পুরস্কার পাওয়া নিশ্চিত করতে সাহায্য করতে পারে।"
    )
)

/**
 * Returns the chit's source text and the translations for [aor]. Custom chits carry only [customText];
 * unknown nationalities fall back to the American template.
 */
fun getBloodChitText(nationality: BloodChitNationality, customText: String, aor: AOR?): Pair<String, List<TranslatedMessage>> {
    // A custom chit returns before any template or AOR lookup. customText comes back as given,
    // even when empty, and aor is ignored, so a custom chit never gets translations. For example,
    // (CUSTOM, "Help me", AOR.EUCOM) yields ("Help me", []) and not the 17 EUCOM messages.
    if (nationality == BloodChitNationality.CUSTOM) return Pair(customText, emptyList())
    // bloodChitTemplates holds only the AMERICAN key, so at present every nationality except
    // CUSTOM ends up with americanTemplate, either from the map or through the elvis fallback. The
    // lookup uses the map key alone; the nationality field stored inside the template is never
    // checked here. This is why the map key and that field have to be kept in agreement by hand.
    val template = bloodChitTemplates[nationality] ?: americanTemplate
    // Two different cases give an empty list: a null aor, and an aor that is not a key of
    // template.translations. For americanTemplate, AOR.EUCOM gives 17 messages, AOR.AFRICOM 10 and
    // AOR.INDOPACOM 14. An AOR with no key gives none, and no error is raised. A missing AOR
    // therefore looks to the caller just like a request with no AOR.
    val baseTranslations = if (aor == null) emptyList() else (template.translations[aor] ?: emptyList())
    // The first element is always the template's sourceText and never a translation. For any
    // non-custom nationality that is americanBloodChitSourceText, whatever the AOR. The second
    // element is the list chosen above, which may be empty. A caller that shows both therefore
    // always shows the English text, plus zero or more translated messages.
    return Pair(template.sourceText, baseTranslations)
}

/**
 * This maps each AOR that has translations to its list. The three lists must be declared above
 * this val, because top-level initializers in a file run in source order. If an AOR has no entry
 * here, getBloodChitText returns an empty list for it instead of failing. Any new AOR therefore
 * gets no translations until a pair for it is added to this map. The nationality given here should
 * match the key this template is stored under in bloodChitTemplates.
 */
val americanTemplate: BloodChitTemplate = BloodChitTemplate(
    nationality = BloodChitNationality.AMERICAN,
    sourceText = americanBloodChitSourceText,
    translations = mapOf(
        AOR.EUCOM to eucomTranslations,
        AOR.AFRICOM to africomTranslations,
        AOR.INDOPACOM to indopacomTranslations
    )
)

/**
 * This map is keyed by nationality, and getBloodChitText is the only code here that reads it. To
 * add a template for another nationality, add a pair to this map. Make the key the same as that
 * template's nationality field, since the lookup never compares them. This val must stay below
 * americanTemplate, which it reads while it is being initialized. Adding a CUSTOM key would have
 * no effect, because getBloodChitText returns for CUSTOM before it looks in this map.
 */
val bloodChitTemplates: Map<BloodChitNationality, BloodChitTemplate> = mapOf(
    BloodChitNationality.AMERICAN to americanTemplate
)
