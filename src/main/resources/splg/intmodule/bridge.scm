;;; (splg intmodule bridge): the grouping logic that SchemeEngine calls.
;;;
;;; A config is made once from the definition, the Spitalliste, the hospital list and the inline
;;; Spitallisten; the per-query settings are stored on it before every query. A case comes as the
;;; commands (name value) of Grouper.toCommands; grouping gives an alist of (key value ...).

(import (scheme base) (scheme read) (scheme write))

;; ---- Helpers ----

;; "a,b,,c" split at #\, gives ("a" "b" "" "c").
(define (split-string s ch)
  (let loop ((i 0) (start 0) (parts '()))
    (cond ((= i (string-length s)) (reverse (cons (substring s start i) parts)))
          ((char=? (string-ref s i) ch) (loop (+ i 1) (+ i 1) (cons (substring s start i) parts)))
          (else (loop (+ i 1) start parts)))))

(define (starts-with? s prefix)
  (and (<= (string-length prefix) (string-length s))
       (string=? prefix (substring s 0 (string-length prefix)))))

(define (filter keep? lst)
  (cond ((null? lst) '())
        ((keep? (car lst)) (cons (car lst) (filter keep? (cdr lst))))
        (else (filter keep? (cdr lst)))))

(define (any pred lst)
  (and (pair? lst) (or (pred (car lst)) (any pred (cdr lst)))))

(define (every pred lst)
  (or (null? lst) (and (pred (car lst)) (every pred (cdr lst)))))

(define (join strings sep)
  (if (null? strings)
      ""
      (let loop ((acc (car strings)) (rest (cdr strings)))
        (if (null? rest) acc (loop (string-append acc sep (car rest)) (cdr rest))))))

;; A symbol or number as a string; strings stay.
(define (->string x)
  (cond ((symbol? x) (symbol->string x))
        ((number? x) (number->string x))
        (else x)))

(define (read-all text)
  (let ((port (open-input-string text)))
    (let loop ((forms '()))
      (let ((form (read port)))
        (if (eof-object? form) (reverse forms) (loop (cons form forms)))))))

(define (datum->string datum)
  (let ((port (open-output-string)))
    (write datum port)
    (get-output-string port)))

;; ---- Config ----

(define (make-config-from-strings defver slver defstr catstr slstr hospstr inlinesls)
  (let* ((forms (filter pair? (read-all defstr)))
         (version (assq 'def-version forms)))
    (list (cons 'defver defver)
          (cons 'slver slver)
          (cons 'defyear (def-year version))
          (cons 'rules (filter (lambda (form) (eq? (car form) 'lg)) forms))
          (cons 'catstr catstr)
          (cons 'official (read-table slstr))
          (cons 'hospitals (read-table hospstr))
          (cons 'inline (map (lambda (sl) (split-string sl #\,)) inlinesls))
          (cons 'wohnkanton #f)
          (cons 'year-shift #f)
          (cons 'lc-mode #f))))

;; The definition year: the second _ part of (def-version A_2024), else 0.
(define (def-year version)
  (let ((parts (if version (split-string (->string (cadr version)) #\_) '())))
    (or (and (pair? parts) (pair? (cdr parts)) (string->number (cadr parts))) 0)))

(define (cfg-ref cfg key) (cdr (assq key cfg)))
(define (cfg-set! cfg key value) (set-cdr! (assq key cfg) value))

(define (set-wohnkanton-override! cfg kanton) (cfg-set! cfg 'wohnkanton kanton))
(define (set-year-shift! cfg on) (cfg-set! cfg 'year-shift on))
(define (set-lc-mode! cfg mode) (cfg-set! cfg 'lc-mode mode))

;; ---- Case ----

;; The value of the first command NAME, or #f.
(define (case-value cmds name)
  (cond ((null? cmds) #f)
        ((string=? (caar cmds) name) (cadar cmds))
        (else (case-value (cdr cmds) name))))

;; The code of the first diagnose, the main diagnosis; #f when there is none.
(define (main-diagnosis cmds)
  (let ((d (case-value cmds "diagnose")))
    (and d (car (split-string d #\,)))))

;; The treatments as (code (gln funktion zulassung) ...): each op belongs to the behandlung
;; before it.
(define (treatments cmds)
  (let loop ((cmds cmds) (acc '()))
    (if (null? cmds)
        (reverse acc)
        (let ((name (caar cmds)) (fields (split-string (cadar cmds) #\,)))
          (cond ((string=? name "behandlung") (loop (cdr cmds) (cons (list (car fields)) acc)))
                ((and (string=? name "op") (pair? acc))
                 (loop (cdr cmds) (cons (append (car acc) (list fields)) (cdr acc))))
                (else (loop (cdr cmds) acc)))))))

;; The exit date yyyyMMdd as a number (further digits ignored), or #f.
(define (exit-date cmds)
  (let ((austritt (case-value cmds "austritt")))
    (and austritt (>= (string-length austritt) 8) (string->number (substring austritt 0 8)))))

;; The first four digits of austritt, else erhebungsjahr, else #f.
(define (case-year cmds)
  (let ((austritt (case-value cmds "austritt")) (erhebungsjahr (case-value cmds "erhebungsjahr")))
    (or (and austritt (>= (string-length austritt) 4) (string->number (substring austritt 0 4)))
        (and erhebungsjahr (string->number erhebungsjahr)))))

;; ---- Spitallisten ----

;; The table ((burnr x ...) ...) of a text, every item as a string; () for #f.
(define (read-table text)
  (let ((forms (read-all text)))
    (if (and (pair? forms) (pair? (car forms)))
        (map (lambda (entry) (map ->string entry)) (car forms))
        '())))

;; (las . notes): the hospital's LAs, #f when it has no entry, and a note for each inline list
;; (burnr versionsid vd active operator defyear la ...) applied. An active one joins the entry
;; with operator or, else replaces it; inactive ones are ignored.
(define (hospital-las cfg burnr)
  (let loop ((lists (cfg-ref cfg 'inline))
             (las (let ((entry (assoc burnr (cfg-ref cfg 'official)))) (and entry (cdr entry))))
             (notes '()))
    (if (null? lists)
        (cons las (reverse notes))
        (let ((sl (car lists)))
          (if (and (string=? (car sl) burnr) (string=? (list-ref sl 3) "1"))
              (loop (cdr lists)
                    (if (string=? (list-ref sl 4) "or") (append (or las '()) (list-tail sl 6)) (list-tail sl 6))
                    (cons (string-append "Spitalliste " (list-ref sl 1) " " (list-ref sl 2)) notes))
              (loop (cdr lists) las notes))))))

;; yyyyMMdd of a ddMM in the year.
(define (la-date year ddmm)
  (+ (* year 10000) (* 100 (string->number (substring ddmm 2 4))) (string->number (substring ddmm 0 2))))

;; "CODE" covers the whole definition year, "CODE:ddMM:ddMM" that period of it; with no exit
;; date only whole-year LAs cover.
(define (covers? la code date year)
  (let ((parts (split-string la #\:)))
    (and (string=? (car parts) code)
         (if (null? (cdr parts))
             (or (not date) (= (quotient date 10000) year))
             (and date (<= (la-date year (cadr parts)) date (la-date year (caddr parts))))))))

;; ---- Rules: (lg CODE clause ...) ----

(define (rule-code rule) (->string (cadr rule)))
(define (flagged? rule flag) (memq flag (cddr rule)))
(define (conditions rule) (filter pair? (cddr rule)))

(define (prefix-of? prefixes code)
  (any (lambda (p) (starts-with? code p)) prefixes))

;; (diag "P" ...) tests the main diagnosis, (proc "P" ...) any treatment's code.
(define (holds? clause diag treats)
  (cond ((eq? (car clause) 'diag) (and diag (prefix-of? (cdr clause) diag)))
        ((eq? (car clause) 'proc) (any (lambda (t) (prefix-of? (cdr clause) (car t))) treats))
        (else #t)))

(define (matches? rule diag treats)
  (every (lambda (clause) (holds? clause diag treats)) (conditions rule)))

(define (rule-line rule)
  (let ((conds (conditions rule)))
    (string-append "lg " (rule-code rule) " matched"
                   (if (null? conds) " (no conditions)" (string-append ": " (join (map datum->string conds) " "))))))

;; Adds (gln code value), keeping the highest per gln and code.
(define (add-points points gln code value)
  (cond ((null? points) (list (list gln code value)))
        ((and (string=? (caar points) gln) (string=? (cadar points) code))
         (cons (list gln code (max value (caddar points))) (cdr points)))
        (else (cons (car points) (add-points (cdr points) gln code value)))))

;; The points of an mfzo rule: each operator of each treatment that its proc clauses match (every
;; treatment when it has none) gets 1.0 for funktion 1, else 0.5.
(define (rule-points rule treats points)
  (let ((prefixes (apply append (map cdr (filter (lambda (c) (eq? (car c) 'proc)) (conditions rule))))))
    (let loop ((ts treats) (points points))
      (cond ((null? ts) points)
            ((or (null? prefixes) (prefix-of? prefixes (caar ts)))
             (loop (cdr ts)
                   (let add ((ops (cdar ts)) (points points))
                     (if (null? ops)
                         points
                         (add (cdr ops)
                              (add-points points (caar ops) (rule-code rule)
                                          (if (string=? (cadar ops) "1") 1.0 0.5)))))))
            (else (loop (cdr ts) points))))))

;; ---- Grouping ----

;; Groups a case: (alist . log lines).
(define (group cmds cfg)
  (let* ((diag (main-diagnosis cmds))
         (treats (treatments cmds))
         (matched (filter (lambda (rule) (matches? rule diag treats)) (cfg-ref cfg 'rules)))
         (codes (lambda (keep?) (map rule-code (filter keep? matched))))
         (lgs (codes (lambda (rule) (not (flagged? rule 'quer)))))
         (quer (codes (lambda (rule) (flagged? rule 'quer))))
         (splg (if (null? lgs) "" (car lgs)))
         (mfzo (filter (lambda (rule) (flagged? rule 'mfzo)) matched))
         (points (let loop ((rules mfzo) (points '()))
                   (if (null? rules) points (loop (cdr rules) (rule-points (car rules) treats points)))))
         ;; The Leistungsauftrag control.
         (burnr (or (case-value cmds "burnr") ""))
         (hospital (hospital-las cfg burnr))
         (las (car hospital))
         (override (cfg-ref cfg 'wohnkanton))
         (wohnkanton (or override (case-value cmds "wohnkanton")))
         (standortkanton (or (case-value cmds "standortkanton")
                             (let ((h (assoc burnr (cfg-ref cfg 'hospitals)))) (and h (cadr h)))))
         (ausserkantonal (and wohnkanton standortkanton (not (string=? wohnkanton standortkanton))))
         (year (case-year cmds))
         (shift (if (and (cfg-ref cfg 'year-shift) year) (- (cfg-ref cfg 'defyear) year) 0))
         (date (let ((d (exit-date cmds))) (and d (+ d (* shift 10000)))))
         (checked (cond ((not (eq? (cfg-ref cfg 'lc-mode) 'simple)) (append lgs quer))
                        ((string=? splg "") '())
                        (else (list splg))))
         (uncovered (if (and las (not ausserkantonal))
                        (filter (lambda (code)
                                  (not (any (lambda (la) (covers? la code date (cfg-ref cfg 'defyear))) las)))
                                checked)
                        '())))
    (cons (list (list 'splg splg)
                (list 'splg-raw (if (null? matched) "" (rule-code (car matched))))
                (cons 'lgs lgs)
                (cons 'quer quer)
                (cons 'mfzs (codes (lambda (rule) (flagged? rule 'mfzs))))
                (cons 'mfzo (map rule-code mfzo))
                (cons 'points points)
                (cons 'errorcode (append (if diag '() '("E1")) (if (null? matched) '("E2") '())))
                (list 'slst (if las 1 0))
                (list 'lactrl (cond ((or (not las) ausserkantonal) 0) ((null? uncovered) 1) (else 2)))
                (cons 'lactrlcodes uncovered)
                (list 'year-shift-delta shift)
                (list 'notes (join (append (if ausserkantonal '("ausserkantonal") '()) (cdr hospital)) "; "))
                (list 'defversion (cfg-ref cfg 'defver))
                (list 'slversion (cfg-ref cfg 'slver)))
          (append (if override (list (string-append "kanton override " override)) '())
                  (if (cfg-ref cfg 'year-shift) (list (string-append "year shift " (number->string shift))) '())
                  (map rule-line matched)
                  (map (lambda (code) (string-append "not covered: " code)) uncovered)))))

(define (group-and-flatten cmds cfg) (car (group cmds cfg)))

(define (group-log cmds cfg) (cdr (group cmds cfg)))

;; (testcase (version V) (release R) (kanton K) (spitallisten S ...) (case (name value) ...)
;;  (result ...)), with (log ...) last when with-log is true; one part a line.
(define (testcase-string cmds cfg with-log release kanton inlinesls version)
  (let ((g (group cmds cfg)))
    (string-append
     "(testcase"
     (apply string-append
            (map (lambda (part) (string-append "\n " (datum->string part)))
                 (append (list (list 'version version)
                               (list 'release release)
                               (list 'kanton kanton)
                               (cons 'spitallisten inlinesls)
                               (cons 'case (map (lambda (c) (list (string->symbol (car c)) (cadr c))) cmds))
                               (cons 'result (car g)))
                         (if with-log (list (cons 'log (cdr g))) '()))))
     ")\n")))
